/*
 * Drives a recording encoder through a guarded lifecycle. prepare checks and fills the config,
 * creates the encoder and blocks until its ready event. start moves to writing, stop drains queued
 * video and pushes end frames, and release tears everything down. Video, audio and cover work is
 * posted from callers to three handler threads, each handling its own kind in order. stateLock
 * guards the state, while frameLock guards the count of video frames still queued. Encoder
 * failures, thrown by calls or reported by the listener, send an error code to the status listener
 * and reset the instance to released.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.encode;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKMediaRecordError;
import com.tencent.qqlive.multimedia.tvkeditor.record.common.TVKAudioPtsProducer;
import com.tencent.qqlive.multimedia.tvkeditor.record.common.TVKMediaRecordStrategy;
import com.tencent.qqlive.multimedia.tvkeditor.record.common.TVKVideoPtsProducer;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.EncodeTypes.AudioFrame;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.EncodeTypes.EncoderConfig;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.EncodeTypes.FrameInfo;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.EncodeTypes.MuxPacket;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.EncodeTypes.VideoFrame;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.VideoEncoder.EncoderEventListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaEncoderMgr
{
	private static String	logTag				= "MediaPlayerMgr[TVKMediaEncoderMgr.java]";
	private static String	sourceFileName		= "TVKMediaEncoderMgr.java";
	/**
	 * Always true here, so createEncoder builds a HybridEncoder and getOutputTrackIndex casts the
	 * encoder to one.
	 */
	private static boolean	useHwEncoder		= true;

	// video message type
	private static final int	MSG_ENCODE_VIDEO		= 1;		// encode yuv data to encoder to encode
	private static final int	MSG_ENCODE_VIDEO_LUT	= 2;		// encode texture frame to encoder to encode

	// audio message type
	private static final int	MSG_ENCODE_AUDIO		= 3;		// encode audio frame

	// frames message
	private static final int	MSG_ENCODE_COVER_FRAME	= 9;		// write cover image

	// encoder state
	private static final int	STATE_NULL			= 0;		// state null, such as initialized
	private static final int	STATE_INITIALIZING	= 1;		// initializing state
	private static final int	STATE_INITIALIZED	= 2;		// initialized state, include prepare finished, start
																// but not wrote stream
	private static final int	STATE_WRITING		= 3;		// started state, writing stream
	private static final int	STATE_STOPPING		= 4;		// stopping state, wait stop finished
	private static final int	STATE_RELEASED		= 5;		// stopped state, complete process or reset

	private Context				context;
	private EncoderConfig		config;
	private VideoEncoder		encoder;
	private StatusListener		errorListener;

	/**
	 * Normally moves NULL, INITIALIZING, INITIALIZED, WRITING, STOPPING, RELEASED; reset jumps to
	 * RELEASED from any point. Volatile because the encode methods on handler threads read it
	 * without taking stateLock.
	 */
	private volatile int		state				= STATE_NULL;	// the state, protected by stateLock
	private Object				stateLock			= new Object();

	/**
	 * Video messages posted but not yet encoded. The queue methods raise it, each encode lowers
	 * it, and releaseThreads sets it to 0; stop waits on frameLock for it to reach zero.
	 */
	private int					pendingFrames		= 0;
	private Object				frameLock			= new Object();

	private HandlerThread		videoThread;
	private VideoHandler		videoHandler;
	private HandlerThread		audioThread;
	private AudioHandler		audioHandler;
	private HandlerThread		coverThread;
	private CoverHandler		coverHandler;

	private boolean videoEnabled = true;
	private boolean audioEnabled = true;

	private TVKVideoPtsProducer	videoPtsProducer;
	private TVKAudioPtsProducer	audioPtsProducer;

	/**
	 * Raw time of the first encoded video frame, given to the audio pts producer so audio
	 * timestamps are measured against the video start.
	 */
	long 	videoStartSysTime = 0;
	private boolean firstVideoFrame = true;
	private boolean firstAudioFrame = true;

	/**
	 * Output indexes returned by dequeueOutputIndex, one entry per successful call with duplicates
	 * kept; stop sends one end audio frame per entry.
	 */
	private List<Integer> bufferIndexes = null;

	/**
	 * Threads and handlers are created here, so frames can be posted as soon as the state reaches
	 * WRITING.
	 */
	public MediaEncoderMgr( Context context )
	{
		this.context = context;
		initThreads();
		setState( STATE_NULL );
	}

	// must be called while holding stateLock
	private void waitForState( int waitState, int nextState )
	{
		// The loop absorbs spurious wakeups and exits once onReady or reset changes the state; an
		// interrupt forces nextState instead, which makes prepare return false.
		while(state == waitState) {
        	try {
                stateLock.wait();
            } catch (InterruptedException e) {
            	state = nextState;
                break;
            }
        }
	}

	/**
	 * Returns true only when the encoder reported ready. The first three checks report an error
	 * and leave the state NULL, and a failing encoder.prepare resets the instance.
	 */
	public boolean prepare( EncoderConfig config )
	{
		synchronized( stateLock )
		{
			if( state != STATE_NULL )
			{
				notifyError( ITVKMediaRecordError.MEDIA_RECORD_ENCODER_STATE_ERROR );
				return false;
			}

			// Besides checking, validateConfig fills missing values and stores the config in
			// this.config, which createEncoder and encoder.prepare read below.
			if( !validateConfig( config ) )
			{
				notifyError( ITVKMediaRecordError.MEDIA_RECORD_ENCODER_PARAMS_ERROR );
				return false;
			}

			if( !isDeviceSupported( context ) )
			{
				notifyError( ITVKMediaRecordError.MEDIA_RECORD_ENCODER_UNKNOWN_ERROR );
				return false;
			}

			// Set before encoder.prepare so an onReady arriving during or after that call can move
			// the state to INITIALIZED.
			setState( STATE_INITIALIZING );

			// create encoder
			createEncoder( this.config );

			if( config.enableAudio )
			{
				audioEnabled = true;
			}
			else
			{
				audioEnabled = false;
			}

			if( config.enableVideo )
			{
				videoEnabled = true;
				// Built from the frame rate only when video is enabled; both video encode paths
				// read it for every frame, end frames included.
				videoPtsProducer = new TVKVideoPtsProducer( config.frameRate );
			}
			else
			{
				videoEnabled = false;
			}

			Logger.info( logTag, sourceFileName + " prepare encode, start" );

			try
			{
				encoder.prepare( this.config );
			}
			catch( TVKRecordException e )
			{
				Logger.error( logTag, "encoder prepare , exception :" + e.toString() );
				notifyError( e.getErrorCode() );
				// if prepare exception, reset encoder state
				reset();
				return false;
			}

			// wait encoder on ready event notify state changed or
			waitForState( STATE_INITIALIZING, STATE_NULL );

			Logger.info( logTag, sourceFileName + " prepare encode, end" );

		}

		// If onReady ran on this thread inside encoder.prepare, the reentrant lock let it set
		// INITIALIZED and the wait loop never waited. Otherwise wait released stateLock so the
		// listener could enter. An interrupt leaves NULL and reset leaves RELEASED, and both give
		// false.
		return state == STATE_INITIALIZED;
	}

	/**
	 * Valid only after a successful prepare; an encoder.start failure reports the code and resets.
	 */
	public boolean start()
	{
		synchronized( stateLock )
		{
			if( state != STATE_INITIALIZED )
			{
				notifyError( ITVKMediaRecordError.MEDIA_RECORD_ENCODER_STATE_ERROR );
				return false;
			}

			if( encoder == null )
			{
				notifyError( ITVKMediaRecordError.MEDIA_RECORD_ENCODER_STATE_ERROR );
				return false;
			}

			try
			{
				encoder.start();
			}
			catch( TVKRecordException e )
			{
				Logger.error( logTag, "encoder start , exception :" + e.toString() );
				notifyError( e.getErrorCode() );
				// if start exception, reset encoder state
				reset();
				return false;
			}

			// Set only after encoder.start succeeds, because the queue methods drop frames in any
			// other state.
			setState( STATE_WRITING );
		}

		return true;
	}

	/**
	 * Works in two phases: it waits without stateLock for queued video to drain, then under
	 * stateLock pushes end frames and stops the encoder. When the state is neither NULL nor
	 * WRITING, or no encoder exists, the second phase does nothing.
	 */
	public void stop()
	{
		// Frames already queued on the video thread are encoded before the end frames.
		synchronized( frameLock )
		{
			// The finally block of each video encode and releaseThreads both notify frameLock. The
			// loop ends when the count reaches zero, the state leaves WRITING, or the thread is
			// interrupted.
			while( pendingFrames > 0 && state == STATE_WRITING )
			{
				try
				{
					frameLock.wait();
				}
				catch( InterruptedException e )
				{
					break;
				}
			}
		}

		synchronized( stateLock )
		{
			if( ( state == STATE_NULL || state == STATE_WRITING ) && encoder != null )
			{
				try
				{
					// End frames are encoded directly on this thread while the state is still
					// WRITING; setting STOPPING first would make the encode methods return before
					// handing them to the encoder.
					if ( videoEnabled ) {
						queueEmptyYuvFrame();
						queueEmptyTextureFrame();
					}

					if ( audioEnabled ) {
						// Nothing is sent when dequeueOutputIndex never recorded an index.
						queueBufferedAudio();
					}

					// set state to stopping
					setState( STATE_STOPPING );
					// stop encoder
					encoder.stop();
				}
				catch( TVKRecordException e )
				{
					Logger.error( logTag, "encoder stop , exception :" + e.toString() );
					notifyError( e.getErrorCode() );
					// if stop exception, reset encoder state
					reset();
					return;
				}
				catch (Throwable e)
				{
					Logger.error( logTag, "encoder stop , exception :" + e.getMessage());
				}

				Logger.info( logTag, "encoder stop complete" );

				// Also reached after a Throwable other than TVKRecordException, which is only
				// logged.
				setState( STATE_RELEASED );
			}
		}
	}

	/**
	 * The finally block clears the encoder, listener, context and recorded indexes and releases
	 * the threads, even when encoder.release throws. Later queue calls then find the encoder or
	 * handler null, or the state wrong, and drop the frame.
	 */
	public void release()
	{
		synchronized( stateLock ) {
			try {
				if ( encoder != null ) {
					encoder.release();
				}
			} catch(TVKRecordException e ){
				Logger.error( logTag, "encoder release , exception :" + e.toString() );
				notifyError( e.getErrorCode() );
				return;
			} catch ( Throwable e ) {
				Logger.error( logTag, "encoder release , exception :" + e.getMessage() );
				return;
			}finally {
				encoder = null;
				errorListener = null;
				context = null;
				if ( bufferIndexes != null ) {
					bufferIndexes.clear();
					bufferIndexes = null;
				}

				releaseThreads();
			}
		}
	}

	/**
	 * The checks run under stateLock and the handler is copied there, so the message goes to the
	 * handler that was live at check time even if release clears the field just after.
	 */
	public void queueTextureFrame( FrameInfo frameData )
	{
		VideoHandler handler;
		synchronized( stateLock )
		{
			if( state != STATE_WRITING )
			{
				Logger.warn( logTag, "encode video frame , but state error :" + state );
				return;
			}

			if( encoder == null )
			{
				Logger.warn( logTag, "encode video frame , encoder null now" );
				return;
			}

			if( videoHandler == null )
			{
				Logger.warn( logTag, "encode video frame , handler null now" );
				return;
			}
			handler = videoHandler;
		}

		synchronized( frameLock )
		{
			// add pending frames size
			pendingFrames++;

			// Counting and posting inside one frameLock block means stop, which reads the count
			// under the same lock, never sees this message posted but uncounted.
			handler.obtainMessage( MSG_ENCODE_VIDEO_LUT, frameData ).sendToTarget();
		}

	}

	/**
	 * Same guards and counting as queueTextureFrame, but posts a raw frame that encodeYuvFrame
	 * handles.
	 */
	public void queueYuvFrame( VideoFrame frameData )
	{
		VideoHandler handler;
		synchronized( stateLock )
		{
			if( state != STATE_WRITING )
			{
				Logger.warn( logTag, "encode video frame , but state error :" + state );
				return;
			}

			if( encoder == null )
			{
				Logger.warn( logTag, "encode video frame , encoder null now" );
				return;
			}

			if( videoHandler == null )
			{
				Logger.warn( logTag, "encode video frame , handler null now" );
				return;
			}
			handler = videoHandler;
		}

		synchronized( frameLock )
		{
			// add pending frames size
			pendingFrames++;

			handler.obtainMessage( MSG_ENCODE_VIDEO, frameData ).sendToTarget();
		}
	}

	/**
	 * Audio messages are not counted in pendingFrames, so stop does not wait for queued audio
	 * before sending end frames.
	 */
	public void queueAudioFrame( AudioFrame audioFrame ) {
		synchronized (stateLock) {
			if(state != STATE_WRITING){
				Logger.warn( logTag, "encode audio frame , but state error :" + state );
			}else if( encoder == null ) {
				Logger.warn( logTag, "encode audio frame , but encoder null" );
			}else if( audioHandler == null ){
				Logger.warn( logTag, "encode audio frame , but state error :" + state );
			}else{
				audioHandler.obtainMessage( MSG_ENCODE_AUDIO, audioFrame ).sendToTarget();
			}
		}
	}

	/**
	 * No encoder is needed, because the cover thread only writes an image file.
	 */
	public void queueCoverFrame( MuxPacket coverData )
	{
		synchronized( stateLock )
		{
			if( state != STATE_WRITING )
			{
				Logger.warn( logTag, "encode cover frame , but state error :" + state );
				return;
			}

			if( coverHandler == null )
			{
				Logger.warn( logTag, "encode cover frame , but handler null now" );
				return;
			}

			coverHandler.obtainMessage( MSG_ENCODE_COVER_FRAME, coverData ).sendToTarget();
		}
	}

	public void setErrorListener( StatusListener l )
	{
		errorListener = l;
	}

	/**
	 * Runs without stateLock. A result of -1 means no output, either because the encoder is gone
	 * or because drainOutput returned -1; any other value is recorded for the end audio frames.
	 */
	public int dequeueOutputIndex( boolean isLast )
	{
		int outputIndex = -1;
		if (encoder != null) {
			outputIndex = encoder.drainOutput( isLast );
		}

		if (outputIndex != -1) {

			if (bufferIndexes == null) {
				bufferIndexes = new ArrayList<Integer>();
			}

			// record the buffer index has got
			bufferIndexes.add( outputIndex );
		}
		return outputIndex;
	}

	/**
	 * Returns the HybridEncoder's mode while INITIALIZED or WRITING, and -1 in every other state.
	 */
	public int getOutputTrackIndex()
	{
		int trackIndex = -1;

		synchronized (stateLock) {
			if ( (state == STATE_INITIALIZED ||
				state == STATE_WRITING) && useHwEncoder) {
				trackIndex = ((HybridEncoder)encoder).getMode();
			}
		}


		return trackIndex;
	}


	/**
	 * Runs on the video thread for queued frames and on the stopping thread for the end frame.
	 * Normal frames get their pts from their raw time, and the end frame gets the producer's next
	 * computed pts. The pending count is lowered only for frames that pass the first check.
	 */
	private void encodeTextureFrame( FrameInfo frameData, boolean isEndFrame )
	{
		if( encoder == null || frameData == null || state != STATE_WRITING )
		{
			return;
		}

		// check and set pts
		if ( isEndFrame ) {
			frameData.ptsUs = videoPtsProducer.calculateNextPtsUs();
		}
		else {

			// check if it is first frame,  setup system time
            if (firstVideoFrame) {
                // This raw time becomes the reference later handed to the audio pts producer.
                videoStartSysTime = frameData.rawPtsNs;
                Logger.info(logTag, "encode video first frame , frameData.rawPtsNs:" + frameData.rawPtsNs + " systemTime: " + videoStartSysTime);
                firstVideoFrame = false;
            }

			frameData.ptsUs = videoPtsProducer.getBestPtsUs( frameData.rawPtsNs );
		}

		try
		{
			// encode frame
			if( frameData.ptsUs >= 0 )
			{
				// A negative pts from the producer drops the frame without an error; finally still
				// lowers the count.
				encoder.queueFrame( frameData );
			}
		}
		catch( TVKRecordException e )
		{
			Logger.error( logTag, "encode video frame , exception happend : \n" + e.toString() );
			notifyError( e.getErrorCode() );
			// if encode exception, reset encoder state
			reset();
		}
		catch (Throwable e) {
			Logger.error( logTag, "encoder stop , exception :" + e.getMessage() );
		}		finally
		{
			synchronized( frameLock )
			{
				// release pending frames size
				if( pendingFrames > 0 )
				{
					// The > 0 check keeps the count from going negative once reset, through
					// releaseThreads, has already set it to 0.
					pendingFrames--;
				}

				// notify release finished
				frameLock.notifyAll();
			}
		}
	}

	/**
	 * Mirrors encodeTextureFrame for raw frames, but the frame goes to encoder.setInputCallback
	 * instead of queueFrame.
	 */
	private void encodeYuvFrame( VideoFrame frameData, boolean isEndFrame )
	{
		if( encoder == null || frameData == null || state != STATE_WRITING )
		{
			return;
		}

		// check and set pts
		if ( isEndFrame ) {
			frameData.ptsUs = videoPtsProducer.calculateNextPtsUs();

		}
		else {

			// check if it is first frame,  setup system time
			if ( firstVideoFrame ) {
				// firstVideoFrame is shared with the texture path, so the first frame of either
				// kind fixes videoStartSysTime.
				videoStartSysTime = frameData.rawPtsNs;
                Logger.info(logTag, "encode video first frame , frameData.rawPtsNs:" + frameData.rawPtsNs + " systemTime: " + videoStartSysTime);
				firstVideoFrame = false;
			}

			frameData.ptsUs = videoPtsProducer.getBestPtsUs( frameData.rawPtsNs );
		}

		try
		{
			// encode frame
			if( frameData.ptsUs >= 0 )
			{
				encoder.setInputCallback(frameData);
			}

		}
		catch( TVKRecordException e )
		{
			Logger.error( logTag, "encode video frame , exception happend : \n" + e.toString() );
			notifyError( e.getErrorCode() );
			// if encode exception, reset encoder state
			reset();
		}
		catch (Throwable e) {
			Logger.error( logTag, "encoder stop , exception :" + e.getMessage() );
		}		finally
		{
			synchronized( frameLock )
			{
				// release pending frames size
				if( pendingFrames > 0 )
				{
					pendingFrames--;
				}

				// notify release finished
				frameLock.notifyAll();
			}
		}
	}

	/**
	 * Runs on the audio thread for queued frames and on the stopping thread for end frames. Unlike
	 * the video paths, it keeps no pending count and hands the frame over whatever its pts.
	 */
	private void encodeAudioFrame(AudioFrame audioFrame, boolean isEndFrame) {
		if ( encoder == null || audioFrame == null || state != STATE_WRITING ) {
			return;
		}

		if ( audioPtsProducer == null ) {
			// Created lazily, so the sample rate comes from the first frame that reaches this
			// point.
			audioPtsProducer = new TVKAudioPtsProducer( audioFrame.sampleRate, 1024 );
		}

		// check and set pts
		if ( isEndFrame ) {
			// End frames carry timestamp 0, so they take the producer's computed pts instead.
			audioFrame.ptsUs = audioPtsProducer.getCalculatedPtsUs();
		}
		else {

			if (firstAudioFrame) {

				// Handed over once, on the first audio frame; if no video frame was encoded yet,
				// the value passed is still 0.
				audioPtsProducer.setVideoStartSysTime(videoStartSysTime);

                Logger.info(logTag, "encode audio first frame , audio first systemTime: " + audioFrame.timestamp + " video first systemTime: " + videoStartSysTime);
				firstAudioFrame = false;
			}

			audioFrame.ptsUs = audioPtsProducer.getBestPtsUs(audioFrame.timestamp);
		}

		try
		{
			encoder.encodeAudio( audioFrame );

		}
		catch( TVKRecordException e )
		{
			Logger.warn( logTag, "encode audio frame , catch an exception :" + e.getMessage() );
			notifyError( e.getErrorCode() );
			reset();
		}catch (Throwable e) {
			Logger.error( logTag, "encoder stop , exception :" + e.getMessage() );
		}

	}

	/**
	 * Writes the cover pixels as a quality-100 JPEG at imagePath. It returns silently when not
	 * WRITING, when any input is missing, or when the file cannot be created or opened. JPEG
	 * stores no alpha, so the alpha read in convertToBitmap does not reach the file.
	 */
	private void writeCoverImage( MuxPacket coverData )
	{
		if( state != STATE_WRITING )
		{
			return;
		}

		if( coverData == null )
		{
			return;
		}

		if( coverData.data == null )
		{
			return;
		}

		if( TextUtils.isEmpty( coverData.imagePath ) )
		{
			return;
		}

		Bitmap bmp = convertToBitmap( coverData.data, coverData.width, coverData.height, coverData.bytesPerPixel, coverData.stride );

		if( null != bmp )
		{
			File file = new File( coverData.imagePath );
			try
			{
				// An existing file is not an error here: createNewFile just returns false, and the
				// stream below truncates the file.
				file.createNewFile();
			}
			catch( IOException e1 )
			{
				e1.printStackTrace();
				return;
			}
			FileOutputStream fOut;
			try
			{
				fOut = new FileOutputStream( file );
			}
			catch( FileNotFoundException e )
			{
				e.printStackTrace();
				return;
			}

			bmp.compress( Bitmap.CompressFormat.JPEG, 100, fOut );// 把位图输出到指定的文件中
			try
			{
				fOut.flush();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
			try
			{
				fOut.close();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
			bmp.recycle();
		}
	}

	/**
	 * Reads four bytes per pixel in R, G, B, A order into packed ARGB ints, then skips stride
	 * minus width*bytes padding after each row. For example, bytes 0x10, 0x20, 0x30, 0x80 give
	 * 0x80102030. With width 100, bytes 4 and stride 416, 16 bytes are skipped per row. The inner
	 * step is always 4, so bytes only affects the padding.
	 */
	private Bitmap convertToBitmap( byte[] data, int width, int height, int bytes, int stride )
	{
		int[] colors = new int[width * height];

		// a = data[3] <<24 | data[0] << 16 | data[1] << 8 | data[2]//aabbcc

		// ser bit alpha
		int setA = 0xff << 24;

		for( int m = 0, n = 0, i = 0; i < height; i++ )
		{
			for( int j = 0; j < width; j++, m += 4, n++ )
			{

				int r = ( data[m] & 0xff ) << 16;// 0xff 无符号 colors中的每一个值的时候都是 argb
				int g = ( data[m + 1] & 0xff ) << 8;
				int b = ( data[m + 2] & 0xff );
				int a = ( data[m + 3] & 0xff ) << 24;

				// setA has only the top eight bits set, so setA & a equals a and the alpha comes
				// from the fourth byte.
				colors[n] = ( setA & a ) | r | g | b;
			}
			m += stride - width * bytes; // 针对stride
		}

		return Bitmap.createBitmap( colors, width, height, Bitmap.Config.ARGB_8888 );
	}

	/**
	 * Logs the code and forwards it to the listener if one is set; after release or reset the
	 * listener is null and only the log remains.
	 */
	private void notifyError( int error )
	{
		Logger.error( logTag, "call on encoder error :" + ITVKMediaRecordError.error( error ) );
		if( errorListener != null )
		{
			errorListener.onStatus( error );
		}
	}

	/**
	 * stops and releases the encoder and the worker threads<br>
	 * remind, after a reset this instance can't be prepared again
	 */
	private void reset()
	{

		// If encoder.stop or release throws, the steps after it here are skipped and only a
		// warning is logged.
		synchronized( stateLock )
		{
			try
			{
				if( encoder != null )
				{
					encoder.stop();
					encoder.release();
				}
				context = null;
				errorListener = null;
				releaseThreads();
				state = STATE_RELEASED;
				// A prepare waiting for the encoder's ready event wakes up.
				stateLock.notifyAll();
			}
			catch( Exception e )
			{
				Logger.warn( logTag, "reset , exception happen :" + e.getMessage() );
			}
		}
	}

	/**
	 * the on record event listener
	 */
	private EncoderEventListener encoderListener = new EncoderEventListener()
	{

		/**
		 * handle failed event from encoder <br>
		 * here, we must stop encoding and release what we have record
		 * 
		 */
		@Override
		public void onFailed( int error )
		{
			// Can arrive while prepare is blocked in wait. reset's notifyAll then wakes prepare,
			// which sees RELEASED and returns false.
			Logger.error( logTag, "encoder error , error code :" + ITVKMediaRecordError.error( error ) );
			notifyError( error );
			// if exception, reset encoder state
			reset();
		}

		@Override
		public void onFinished()
		{
			Logger.info( logTag, "encoder complete" );
		}

		@Override
		public void onReady()
		{
			synchronized( stateLock )
			{
				// A ready event outside INITIALIZING changes nothing, but notifyAll still wakes
				// any waiter, which rechecks the state in its loop.
				if( state == STATE_INITIALIZING )
				{
					Logger.info( logTag, "encoder prepared , current preparing , change state , notify" );
					setState( STATE_INITIALIZED );
				}
				else
				{
					Logger.warn( logTag, "encoder prepared , current not preparing , note change state , notify" );
				}

				stateLock.notifyAll();
			}
		}
	};

	/**
	 * Runs on the video thread, so texture and raw frames are encoded one at a time in posting
	 * order.
	 */
	private class VideoHandler extends Handler
	{

		public VideoHandler( Looper looper )
		{
			super( looper );
		}

		@Override
		public void handleMessage( Message msg )
		{
			switch( msg.what )
			{
				case MSG_ENCODE_VIDEO:

					encodeYuvFrame( (VideoFrame)msg.obj, false );

					break;
				case MSG_ENCODE_VIDEO_LUT:

					encodeTextureFrame( (FrameInfo)msg.obj, false );

					break;
			}
		}
	}

	/**
	 * Runs on the audio thread, so audio frames are encoded in posting order, separately from
	 * video.
	 */
	private class AudioHandler extends Handler
	{

		public AudioHandler( Looper looper )
		{
			super( looper );
		}

		@Override
		public void handleMessage( Message msg )
		{
			switch( msg.what )
			{
				case MSG_ENCODE_AUDIO:

					encodeAudioFrame((AudioFrame)msg.obj, false);

					break;
			}
		}
	}

	private class CoverHandler extends Handler
	{

		public CoverHandler( Looper looper )
		{
			super( looper );
		}

		@Override
		public void handleMessage( Message msg )
		{
			switch( msg.what )
			{
				case MSG_ENCODE_COVER_FRAME:

					writeCoverImage( (MuxPacket)msg.obj );

					break;
			}
		}
	}

	/**
	 * Handlers are bound to loopers obtained from ThreadManager; the cover work uses an event
	 * handler thread rather than a plain handler thread.
	 */
	private void initThreads() {
		videoThread = ThreadManager.getInstance().obtainHandlerThread("TVK_EncVData");
		videoHandler = new VideoHandler( videoThread.getLooper() );

		audioThread = ThreadManager.getInstance().obtainHandlerThread("TVK_EncAData");
		audioHandler = new AudioHandler(audioThread.getLooper());

		coverThread = ThreadManager.getInstance().obtainEventHandlerThread( "TVK_MEncEv" );
		coverHandler = new CoverHandler( coverThread.getLooper() );
	}

	private void releaseThreads() {
		// The count is set to 0 and waiters are notified before the threads go, so a stop waiting
		// for queued video wakes up instead of waiting for frames that will not be encoded.
		synchronized( frameLock )
		{
			// release pending frames size
			pendingFrames = 0;

			// notify release finished
			frameLock.notifyAll();
		}

		if( videoThread != null )
		{
			ThreadManager.getInstance().releaseHandlerThread( videoThread, videoHandler );
			videoThread = null;
		}
		videoHandler = null;

		if (audioThread != null) {
			ThreadManager.getInstance().releaseHandlerThread(audioThread, audioHandler);
			audioThread = null;
		}

		audioHandler = null;

		if( coverThread != null )
		{
			ThreadManager.getInstance().releaseHandlerThread( coverThread, coverHandler );
			coverThread = null;
		}

		coverHandler = null;
	}

	/**
	 * Builds an empty raw frame flagged 0x100 and encodes it synchronously as the end frame; the
	 * pts comes from the video producer, not from the zeros set here.
	 */
	private void queueEmptyYuvFrame() {
		VideoFrame end = new VideoFrame();
		end.flags = 0x100;
		end.data = new byte[0];
		end.width = 0;
		end.height = 0;
		end.stride = 0;
		end.format = 0;
		end.rawPtsNs = 0L;
		end.ptsUs = 0L;
		encodeYuvFrame( end, true );
	}

	/**
	 * Encoded synchronously as the end texture frame right after the raw one, with the pts again
	 * taken from the producer.
	 */
	private void queueEmptyTextureFrame() {
		FrameInfo frameInfo = new FrameInfo();
		frameInfo.textureId = -1;
		frameInfo.width = 0;
		frameInfo.height = 0;
		frameInfo.rawPtsNs = 0;
		frameInfo.ptsUs = 0;
		encodeTextureFrame( frameInfo, true );
	}

	private void queueBufferedAudio() {
		if ( bufferIndexes != null && bufferIndexes.size() > 0 ) {
		
			Iterator<Integer> it = bufferIndexes.iterator();
			int index = -1;

			while (it.hasNext()) {
				index = it.next();
				
				// queue the empty buffer
				AudioFrame emptyFrame = new AudioFrame();
				emptyFrame.flags = 0x100;
				emptyFrame.data = new byte[0];
				emptyFrame.trackIndex = index;
				emptyFrame.size = 0;
				emptyFrame.timestamp = 0;
				emptyFrame.ptsUs = 0;

				encodeAudioFrame(emptyFrame, true);
			}
		}
	}

	/**
	 * Stops and releases any previous encoder first. With useHwEncoder true, it builds a
	 * HybridEncoder wired to encoderListener, whose onReady and onFailed drive the state. The
	 * config is only logged here.
	 */
	private void createEncoder( EncoderConfig config )
	{
		if( encoder != null )
		{
			encoder.stop();
			encoder.release();
			encoder = null;
		}
		
		if ( useHwEncoder ) {
			encoder = new HybridEncoder( context );

			// set event listener
			encoder.setEventListener( encoderListener );
		}

		Log.i( logTag, "create encoder , encoder type is :" + config.encoderType + ", encoder config :" + config.toString() );

	}

	/**
	 * Rejects a null config, an empty output path, or a non-positive size when video is enabled.
	 * Otherwise it fills each non-positive numeric field with a default, writing into the caller's
	 * object, and keeps the config.
	 */
	private boolean validateConfig( EncoderConfig config )
	{

		// make sure of config
		if( config == null )
		{
			return false;
		}

		// check file path
		if( TextUtils.isEmpty( config.outputPath ) )
		{
			return false;
		}

		if ( config.enableVideo ) {
			// check width/height
			if( config.width <= 0 || config.height <= 0 )
			{
				return false;
			}
		}

		// The GOP is settled before the bitrate because the default bitrate is derived from width,
		// height and GOP size.
		if( config.gopSize <= 0 )
		{
			config.gopSize = TVKMediaRecordStrategy.obtainVideoEncoderGopForHW();
		}

		if( config.bitrate <= 0 )
		{
			config.bitrate = TVKMediaRecordStrategy.obtainVideoEncoderBitrate( config.width, config.height, config.gopSize );
		}

		if( config.audioBitSize <= 0 )
		{
			config.audioBitSize = 2;
		}

		if( config.audioChannels <= 0 )
		{
			config.audioChannels = 3;
		}

		if( config.audioSampleRate <= 0 )
		{
			config.audioSampleRate = 44100;
		}

		if( config.audioBitrate <= 0 )
		{
			config.audioBitrate = 32116;
		}

		// it will be use in encoder entrance.
		this.config = config;

		return true;
	}

	private boolean isDeviceSupported( Context context )
	{
		return TVKMediaRecordStrategy.deviceSupported( context );
	}

	/**
	 * A plain write with no notify; only onReady and reset wake a waiting prepare.
	 */
	private void setState( int newState )
	{
		state = newState;
	}
}
