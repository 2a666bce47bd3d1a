/*
 * Collects timing, codec, ad and device data about a playback and sends it as one quality report
 * through BossReporter. Player events come in through onEvent, are turned into internal message
 * codes and posted to a handler on a HandlerThread that is obtained on first use. Most fields are
 * written by that handler, but playType, vid, downloadKit, isPlayAd, decMode and subDecMode are
 * set directly in onEvent on the caller's thread. Handler cases stamp step timings from
 * System.nanoTime into fields; message 4098 or 4117 then runs fillParams and reportAll, and 4117
 * also clears state through resetState. Nothing is sent until message 4100 has stored a non-empty
 * flow id.
 */
package com.tencent.qqlive.multimedia.tvkplayer.report;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.utils.BossReporter;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamsBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.logic.EffectChecker;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.capability.CodecCapability;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;

import java.util.Map;
import java.util.Properties;

public class PlayerParamReportMgr implements PlayerPlugin, ParamReportListener {
	private Context context;
	
    /**
     * Difference between two System.nanoTime readings, taken from lastStepTimeNs by message 4101
     * or 4103; whichever arrives later overwrites the other.
     */
    private long getVInfoCostMs = 0L;
    
    private long startToFirstPicMs = 0L;   
    
    /**
     * Set by message 4102 as the time since lastStepTimeNs; 4102 does not advance lastStepTimeNs,
     * so the next step still measures from the earlier stamp.
     */
    private long openUrlToPremsMs = 0L;
    
    /**
     * Parsed from the "readheadertime" string in the 4102 map; if parsing fails, the exception is
     * logged and the previous value is kept.
     */
    private long readHeadMs = 0L;
    
    private long vinfoToPlayerMs = 0L;
    
    private long createPlayerMs = 0L;
    
    /**
     * Measured from startTimeNs, not from lastStepTimeNs, so it spans from the last 4099 or 4107
     * message to the ad response.
     */
    private long adCgiMs = 0L;

    private long prepareToStartMs = 0L;
    
    /**
     * Set only by event 502 and sent as the string "true" or "false".
     */
    private boolean isPlayAd = false;
    
    /**
     * Parsed from "adcode" with default 0; resetState sets it to -1, so a report after a reset
     * with no ad message carries -1.
     */
    private int adErrCode = 0;    

    private int adPlayErr = 0;
    
    private String definition = "";

    //1: the system player is used and "usesysreason" is read
    private int playerType = -1;

    /**
     * Read from the 4105 map only when playerType is 1; otherwise it keeps its previous value.
     */
    private String sysReason = "";

    //1:H264
    //2:HEVC
    private int vencType = -1;

    private int audioNoSync = 0;

    private int videoNoSync = 0;

    /**
     * Incremented by message 4111, which each event 5301 posts.
     */
    private int adCount = 0;

    /**
     * Taken directly from the Integer object of event 5300; a report is posted only when the value
     * is not 2.
     */
    private int decMode = -1;

    private int subDecMode = -1;

    /**
     * Assigned only for the "hdr10" definition: 1 when the video codec is 3 or the enhance flag is
     * not 1, otherwise 2.
     */
    private int renderMode = -1;

    /**
     * Gate for every report: fillParams and reportAll run only while this is non-empty.
     */
    private String flowId = "";

    //0: no logo info
    //1: logo list present
    //2: logo string present
    private int logoType = -1;

    /**
     * Stored from event 200, but reportAll overwrites it from CodecCapability before it is sent.
     */
    private int downloadKit = -1;

    private int playType = -1;

    private String vid = "";

    private int streamType = -1;

    /**
     * Base for totalMs and adCgiMs; set by messages 4099 and 4107 and reset to -1 by resetState.
     */
    private long startTimeNs = -1L;

    /**
     * Base for the step intervals; reset by 4099 and advanced by 4101, 4103, 4105, 4106 and 4108.
     */
    private long lastStepTimeNs = -1L;

    private long totalMs = -1L;

    //0: HEVC stream
    //1: H264 stream
    //2: H264 stream while the requested definition has an HEVC level
    //3: H264 stream after "forceh264" was requested
    private long noHevcReason = -1L;
    
    /**
     * Set only when the 4107 map holds the string "true" under "forceh264"; only resetState clears
     * it.
     */
    private boolean forceH264 = false;
    
    /**
     * Snapshot that fillParams fills right before reportAll reads it.
     */
    private ReportParams reportParams = new ReportParams();

    /**
     * Once true, postReport drops every message; nothing sets it back.
     */
    private boolean released = false;

    /**
     * stepCount supplies the sequence number and is incremented after use, while step counts
     * fills; after a reset the first fill gives seq 0 and step 1, the second seq 1 and step 2.
     */
    private int stepCount = 0;

    private int step = 0;
    
    /**
     * Definition name from the 4099 map; used for the HEVC level check when the stream is not
     * HEVC.
     */
    private String definitionName = "";

    //marks a definition switch in progress, the completion report is skipped while set
    private boolean switchDefn = false;

    /**
     * Read from the 4107 map and sent as "skipframe", 1 when true and 0 when false.
     */
    private boolean forceNoDrm = false;

    private String drmError = "";
    
    public PlayerParamReportMgr(Context context) {
        this.context = context;
        stepCount = 0;
        step = 0;
    }    

    /**
     * Copies the current playback and device values into reportParams; each call uses up one
     * sequence number.
     */
    private void fillParams() {
        reportParams.seq = stepCount++;
        step++;
        reportParams.guid = TVKCommParams.getStaGuid();
        reportParams.uip = "";
        reportParams.downloadKit = downloadKit;

        // "unicomtype" values 0, 1 and 2 map to 10, 11 and 12; any other value, including the -1
        // used when parsing fails, gives 0. If "unicomtype" is empty, a non-empty "telcom" gives
        // 20; if both are empty, freeType keeps its previous value.
        if (TVKCommParams.freeNetFlowParams == null) {
            reportParams.freeType = 0;
        }
        else {
            String unicomtype = TVKCommParams.freeNetFlowParams.get("unicomtype");
            if (unicomtype != null && !TextUtils.isEmpty(unicomtype)) {
                int type = ParseUtils.optInt(unicomtype, -1);
                switch (type) {
                case 0:
                	reportParams.freeType = 10;
                	break;
                case 1:
                	reportParams.freeType = 11;
                    break;
                case 2:
                	reportParams.freeType = 12;
                    break;
                default:
                	reportParams.freeType = 0;
                    break;
                }
            }
            else {
               String telcom = TVKCommParams.freeNetFlowParams.get("telcom");
               if (telcom != null && !TextUtils.isEmpty(telcom)) {
                   reportParams.freeType = 20;
               }
            }
        }
        
        reportParams.network = CpuUtils.getNetworkType(context);
        reportParams.device = android.os.Build.MODEL;
        // Formatted as width*height, for example "1080*1920".
        reportParams.resolution = String.valueOf(CpuUtils.getScreenWidth(this.context)) + "*"
                + String.valueOf(CpuUtils.getScreenHeight(this.context));
        reportParams.osVer = android.os.Build.VERSION.RELEASE;
        reportParams.appVer = CpuUtils.getAppVersionName(this.context);
        reportParams.playerVer = "7.5.000.1093";
        reportParams.playType = playType;
        // The config id goes into reportParams.playerType and is sent under "confid", not
        // "playertype".
        reportParams.playerType = TVKCommParams.getConfid();
        reportParams.platform = ParseUtils.optInt(BaseInfo.getPlatform(), 0);
    	reportParams.vid = vid;
    	reportParams.streamType = streamType;        
    }
    
    /**
     * Synchronized so that creating the thread and release cannot interleave; if obtaining the
     * thread fails, the message is dropped and the next call tries again, because reportThread
     * stays null.
     */
    public void postReport(int what, Object obj) {
        synchronized (this) {
        	if (!released) {
            	if (reportThread == null) {
            		try {
            			reportThread = ThreadManager.getInstance().obtainHandlerThread("TVK_PRSync");
            			reportHandler = new ReportHandler(reportThread.getLooper());            		
            		} catch (Exception e) {
            			Logger.printException("MediaPlayerMgr[TVKPlayerParamReportMgr.java]", e);
            			return;
            		}
            	}        			
            	
            	Message msg = Message.obtain();
            	msg.what = what;
            	msg.obj = obj;    		
            	reportHandler.sendMessage(msg);
        	}        
        }
    }

    /**
     * Returns the thread and handler to ThreadManager. It can also run on the report thread itself
     * through message 4118, and it locks the same outer instance that postReport locks.
     */
    public void release() {
        synchronized (this) {
            released = true;
            if (reportThread != null){
                ThreadManager.getInstance().recycle(reportThread, reportHandler);
                reportThread = null;
            }
        }
    }

    public void onDestroy() {
    }
    
	/**
	 * Maps player event types to internal message codes and passes obj along as the message
	 * payload. Events 12, 200 and 502 only store values and post nothing, because action stays -1;
	 * unknown types return at once.
	 */
	@Override
	public void onEvent(int type, int arg1, int arg2, String msg, Object obj) {
        int action = -1;
		switch (type) {
		case 0:
            action = 4104;
			break;
		case 1:
            action = 4103;
			break;
		case 5:
            action = 4099;
			break;
		case 12:
			playType = ((TVKPlayerVideoInfo)obj).getPlayType();
			vid = ((TVKPlayerVideoInfo)obj).getVid();
			break;
		case 15:
            action = 4100;
			break;
		case 100:
            action = 4106;
			break;
		case 101:
            action = 4105;
			break;
		case 102:
            action = 4102;
			break;
		case 103:
            action = 4108;
			break;
		case 107:
            action = 4119;
			break;
		case 200:
			// Requires obj to be a Map holding an Integer under "downloadkit"; a missing value
			// fails when it is unboxed.
			downloadKit = (Integer)((Map)obj).get("downloadkit");
			break;
		case 202:
            action = 4101;
			break;
		case 302:
            action = 4109;
			break;
		case 502:
            isPlayAd = true;
			break;
		case 503:
            action = 4110;
			break;
		case 800:
            action = 4107;
			break;
		case 1000:
            action = 4118;
			break;
		case 2001:
            action = 4117;
			break;
		case 5300:
			decMode = (Integer)obj;
			if (decMode != 2) {
				Logger.info("MediaPlayerMgr[TVKPlayerParamReportMgr.java]", "TVKPlayerParamReportMgr:report15300");

                action = 4098;
			}
			break;
		case 5301:
            action = 4111;
			break;
		// Posts 4098 for every arg1 value and records arg1 as subDecMode.
		case 5302:
			subDecMode = arg1;
			if (subDecMode != 1) {
				if (subDecMode == 5) {
				}				
			}
			Logger.info("MediaPlayerMgr[TVKPlayerParamReportMgr.java]", "TVKPlayerParamReportMgr:report25302");

			action = 4098;
			break;
		default:
			return;
		}

        // Every code assigned above is positive, so each case that sets one posts a message.
        if (action > 0) {        	
        	postReport(action, obj);
        }
	}

    /**
     * Runs on the report thread and handles messages in the order they were posted, so each step
     * timing depends on the order in which the events arrived.
     */
    private class ReportHandler extends Handler {
        public ReportHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Reports without resetting, so a later 4117 can report again with the next sequence
            // number.
            case 4098: {
            	if (!TextUtils.isEmpty(flowId)) {
            		fillParams();
                    reportAll();
            	}
            	break;
            }
            // Starts a new timing run: both stamps are set to now, and the definition name is
            // stored for the HEVC check.
            case 4099: {
                try {
                    if (msg.obj != null) {
                        Map obj = (Map) msg.obj;
                        definitionName = ParseUtils.optString(obj, "definition", "");
                    }
                } catch (Exception e) {
                	Logger.printException("MediaPlayerMgr[TVKPlayerParamReportMgr.java]",e);
                }

                //reset state
                startTimeNs = System.nanoTime();
                lastStepTimeNs = System.nanoTime();                
                break;
            }
            case 4100: {
            	try {
                    if (msg.obj != null) {
                        flowId = (String) msg.obj;
                    }
                } catch (Exception e) {
                	Logger.printException("MediaPlayerMgr[TVKPlayerParamReportMgr.java]",e);
                }
                break;
            }
            case 4101: {
            	getVInfoCostMs = System.nanoTime() - lastStepTimeNs;
            	lastStepTimeNs = System.nanoTime();
                break;
            }
            case 4102: {
                try {
                    if (msg.obj != null) {
                        Map obj = (Map) msg.obj;
                        readHeadMs = Long.valueOf((String) obj.get("readheadertime"));
                    }
                } catch (Exception e) {
                	Logger.printException("MediaPlayerMgr[TVKPlayerParamReportMgr.java]",e);
                }
                openUrlToPremsMs = System.nanoTime() - lastStepTimeNs;
                totalMs = System.nanoTime() - startTimeNs;
                break;
            }
            case 4103: {
            	getVInfoCostMs = System.nanoTime() - lastStepTimeNs;
            	lastStepTimeNs = System.nanoTime();
                break;
            }
            // The payload is cast to TVKVideoInfo; if the cast fails, vInfo stays null and nothing
            // is updated.
            case 4104: {
                TVKVideoInfo vInfo = null;

                try {
                    vInfo = (TVKVideoInfo) msg.obj;
                } catch (Exception e) {
                }
                
                if (vInfo != null) {
                	// A non-empty logo string takes priority over the list; with no string, an
                	// empty or missing list gives 0.
                	if (!TextUtils.isEmpty(vInfo.getLogoString())) {
                    	logoType = 2;
                    } else if (vInfo.getLogoList() == null || vInfo.getLogoList().size() <= 0) {
                    	logoType = 0;
                    } else {
                    	logoType = 1;
                    }

                	if (vInfo.getCurDefinition() != null) {
                        definition = vInfo.getCurDefinition().getDefn();
                        try {
                            // A null definition name throws here, and the Throwable catch logs it.
                            if ((vInfo.getCurDefinition().getDefn()).equals("hdr10")) {
                                if ((vInfo.getCurDefinition().getVideoCodec() == 3)
                                        || (vInfo.getCurDefinition().getHdr10EnHance() != 1)) {
                                    renderMode = 1;
                                } else {
                                    renderMode = 2;
                                }
                            }
                        } catch (Throwable t) {
                        	Logger.printException("MediaPlayerMgr[TVKPlayerParamReportMgr.java]",t);
                        }
                    }
                    // Example: a non-HEVC stream with forceH264 false, whose definitionName has an
                    // HEVC level above 0, gives vencType 1 and noHevcReason 2.
                    boolean isHevc = vInfo.isHevc();
                    if (isHevc) {
                    	vencType = 2;
                    	noHevcReason = 0L;
                    } else {
                    	vencType = 1;
                    	if (forceH264) {
                        	noHevcReason = 3L;
                        } else {
                        	if (EffectChecker.getDefnHevcLevel(definitionName, 0) > 0) {
                                noHevcReason = 2L;
                            } else {
                            	noHevcReason = 1L;
                            }
                        }
                    }
                    streamType = vInfo.getStreamType();
                }
                break;
            }
            // Requires obj to be a Map holding an Integer under "createplayertype"; this case has
            // no try block around it.
            case 4105: {            	
            	createPlayerMs = System.nanoTime() - lastStepTimeNs;
            	lastStepTimeNs = System.nanoTime();
                Map obj = (Map) msg.obj;
                playerType = (Integer)obj.get("createplayertype");
                if (playerType == 1) {
                	sysReason = (String) (((Map) msg.obj).get("usesysreason"));
                }
                break;
            }
            case 4106: {
            	vinfoToPlayerMs = System.nanoTime() - lastStepTimeNs;
            	lastStepTimeNs = System.nanoTime();
                break;
            }
            // Restarts startTimeNs but leaves lastStepTimeNs alone, and marks a definition switch
            // so the next 4117 does not report.
            case 4107: {
            	startTimeNs = System.nanoTime();
                try {
                    if (msg.obj != null && "true".equals(((Map)msg.obj).get("forceh264"))) {
                        forceH264 = true;
                    }
                } catch (Exception e) {
                	Logger.printException("MediaPlayerMgr[TVKPlayerParamReportMgr.java]",e);
                }

                //只要调用的切换函数就设置为true
                switchDefn = true;

                try {
                    if (msg.obj != null) {
                        Map tempMap = (Map) msg.obj;
                        // If "force_no_drm" is missing, unboxing it throws before drmError is
                        // read, and the catch leaves drmError unchanged.
                        forceNoDrm = (Boolean) tempMap.get("force_no_drm");
                        drmError = (String) tempMap.get("drm_error");
                    }
                } catch (Exception e) {
                    Logger.printException("MediaPlayerMgr[TVKPlayerParamReportMgr.java]",e);
                }
                break;
            }
            case 4108: {
            	prepareToStartMs = System.nanoTime() - lastStepTimeNs;
            	lastStepTimeNs = System.nanoTime();
            	break;
            }
            case 4109: {
            	adCgiMs = System.nanoTime() - startTimeNs;
                try {
                    adErrCode = ParseUtils.optInt((String) (((Map) msg.obj).get("adcode")), 0); 
                } catch (Exception e) {
                	Logger.printException("MediaPlayerMgr[TVKPlayerParamReportMgr.java]",e);
                }
            	break;
            }
            case 4110: {
            	try {
                    String loadingCode = ParseUtils.optString((Map) msg.obj, "adloadingcode", "");
                    adPlayErr = ParseUtils.optInt(loadingCode, 0);
                } catch (Exception e) {
                	Logger.printException("MediaPlayerMgr[TVKPlayerParamReportMgr.java]",e);
                }
                break;
            }
            case 4111: {
            	adCount++;
            	break;
            }
            // Example: 4107 then 4117 sends nothing and clears the flag, so the next 4117 reports
            // and resets.
            case 4117: {
            	//未切换才上报
                if (!switchDefn) {
                    if (!TextUtils.isEmpty(flowId)) {
                        fillParams();
                        reportAll();
                        resetState();
                    }
                }
                switchDefn = false;
                break;
            }
            // Releases from the report thread; any messages posted after this are dropped.
            case 4118: {
                release();                
                break;
            }
            // switchDefn becomes true only when the map value is exactly the string "true"; a null
            // payload or any other value clears it.
            case 4119: {
                if (msg.obj != null) {
                    Map tempMap = (Map) msg.obj;
                    String isSwitchFail = (String) tempMap.get("switchDefn");
                    if (!TextUtils.isEmpty(isSwitchFail) && isSwitchFail.equals("true")) {
                        switchDefn = true;
                    } else {
                        switchDefn = false;
                    }
                } else {
                    switchDefn = false;
                }
                break;
            }
            default:
                break;
            }
        }
    }
	
    private HandlerThread reportThread;    
    private ReportHandler reportHandler;   
    
    /**
     * Clears the snapshot and most measurements between reports. decMode, subDecMode, renderMode,
     * logoType, adPlayErr and adCount are not touched, so they carry into the next report unless
     * new events overwrite them.
     */
    private void resetState() {
        reportParams.seq = 0;
        reportParams.guid = "";
        reportParams.uip = "";
        reportParams.downloadKit = -1;
        reportParams.freeType = -1;
        reportParams.network = -1;
        reportParams.device = "";
        reportParams.resolution = "";
        reportParams.osVer = "";
        reportParams.appVer = "";
        reportParams.playerVer = "";
        reportParams.playType = -1;
        reportParams.playerType = -1;
        reportParams.platform = 0;
        reportParams.vid = "";
        reportParams.streamType = -1;
        getVInfoCostMs = 0L;    
        startToFirstPicMs = 0L;   
        openUrlToPremsMs = 0L;
        readHeadMs = 0L;
        vinfoToPlayerMs = 0L;
        createPlayerMs = 0L;
        adCgiMs = 0L;
        prepareToStartMs = 0L;
        isPlayAd = false;
        adErrCode = -1;    
        definition = "";
        playerType = -1;
        sysReason = "";
        vencType = -1;
        audioNoSync = -1;
        videoNoSync = -1;
        downloadKit = -1;
        playerType = -1;
    	vid = "";
    	streamType = -1;
        startTimeNs = -1L;
        lastStepTimeNs = -1L;
        stepCount = 0;
        step = 0;
        totalMs = 0L;
        flowId = "";
        definitionName = "";
        forceH264 = false;
        noHevcReason = -1L;
        forceNoDrm = false;
        drmError = "";
    }

    /**
     * Builds the property set from the snapshot and the live fields. The codec levels and the
     * Dolby level are queried at the time of sending.
     */
    private void reportAll() {
        if (!TextUtils.isEmpty(flowId)) {
            ParamsBuilder params = new ParamsBuilder();
            params.put("vid", reportParams.vid);
            params.put("seq", reportParams.seq);
            params.put("guid", reportParams.guid);
            params.put("uip", reportParams.uip);
            
            try	{
                // If this check throws, downloadKit keeps its stored value.
                if (CodecCapability.isDownloadKitEnabled()) {
                	downloadKit = 1;
                } else {
                	downloadKit = 0;
                }
            } catch(Exception e) {
            }
            
            params.put("downloadkit", downloadKit);
            params.put("confid", reportParams.playerType);           
            params.put("appver", reportParams.appVer);
            params.put("device", reportParams.device);
            params.put("freetype", reportParams.freeType);
            params.put("platform", reportParams.platform);
            params.put("playtype", reportParams.playType);
            params.put("playerver", reportParams.playerVer);
            params.put("osver", reportParams.osVer);
            params.put("resolution", reportParams.resolution);
            params.put("network", reportParams.network);
            params.put("type", reportParams.streamType);
            params.put("getvinforesms", getVInfoCostMs);
            params.put("starttofirstpic", startToFirstPicMs);
            params.put("openurltoprems", openUrlToPremsMs);
            params.put("readheadtms", readHeadMs);
            params.put("vinfotoplayer", vinfoToPlayerMs);
            params.put("createplayerms", createPlayerMs);
            params.put("adcgims", adCgiMs);
            params.put("preparetostart", prepareToStartMs);
            //bool
            params.put("isplayad", String.valueOf(isPlayAd));
            params.put("aderrcode", adErrCode);
            params.put("adplayerr", adPlayErr);
            params.put("defn", definition);
            params.put("softhevclv", CodecCapability.getSoftHevcLevel());
            params.put("hwhevclv", CodecCapability.getHwHevcLevel());
            params.put("playertype", playerType);
            params.put("sysrea", sysReason);
            params.put("venctype", vencType);
            params.put("audionosync", audioNoSync);
            params.put("videonosync", videoNoSync);
            params.put("skipframe", forceNoDrm ? 1 : 0);
            params.put("decmode", decMode);
            params.put("subdecmode", subDecMode);
            // Always sent as -1.
            params.put("decmoderea", -1);
            params.put("rendermode", renderMode);
            params.put("dobly",String.valueOf(CodecCapability.getDolbyLevel()));
            params.put("logotype", logoType);
            params.put("flowid", flowId);
            params.put("step", step);
            params.put("totle", totalMs);
            params.put("nohevcrea", noHevcReason);
            
            sendReport(context, params.build());
        }
    }   

    /**
     * Logs the full property set and sends it under a fixed command name; any exception is logged
     * and not rethrown.
     */
    private void sendReport(Context context, Properties params) {
        try {
            if (params == null) {
                Logger.info("MediaPlayerMgr[TVKPlayerParamReportMgr.java]","TVKPlayerParamReportMgr:report params is null");
                return;
            }
            Logger.info("MediaPlayerMgr[TVKPlayerParamReportMgr.java]",
                    "TVKPlayerParamReportMgr:report" + params.toString());
            BossReporter.report(context,
                    "boss_cmd_player_quality_feitian_player", params);
        } catch (Exception e) {
        	Logger.printException("MediaPlayerMgr[TVKPlayerParamReportMgr.java]",e);
        }
    }
    
    /**
     * Holds the values that fillParams takes from device and global parameters; playerType has no
     * initializer, so it starts at 0.
     */
    private static class ReportParams {
        private int seq = 0;
        private String guid = "";
        private String uip = "";
        private int downloadKit = -1;
        private int freeType = -1;
        private int network = -1;
        private String device = "";
        private String resolution = "";
        private String osVer = "";
        private String appVer = "";
        private String playerVer = "";
        private int playType = -1;
        private int playerType;
        private int platform = 0;
        private String vid = "";
        private int streamType = 0;
    }
}
