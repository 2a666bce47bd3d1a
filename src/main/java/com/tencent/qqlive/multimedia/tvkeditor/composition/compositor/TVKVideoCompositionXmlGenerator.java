/*
 * Turns a video composition into an XML string. The string describes frame rate, render size, face
 * detection, whether a listener wants composition info, and each instruction's track effects.
 * buildXmlFromVideoComposition writes these header elements first, then one
 * composition_instruction per instruction in list order. Only TVKVideoInstruction objects carry a
 * background color and track instructions, and for each track dealVisionWidgetXml appends its
 * effect types and parameter maps. One XmlSerializer writes into one StringWriter, and that writer
 * is read only after endDocument.
 */
package com.tencent.qqlive.multimedia.tvkeditor.composition.compositor;

import android.util.Xml;

import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKVideoComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKVideoInstruction;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKVideoTrackInstruction;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class TVKVideoCompositionXmlGenerator {
    /**
     * These strings are written verbatim as element names, so changing one changes the produced
     * format.
     */
    private static final String XML_TAG_EFFECTS = "effects";
    private static final String XML_TAG_FRAME_RATE = "frame_rate";
    private static final String XML_TAG_RENDER_WIDTH = "render_width";
    private static final String XML_TAG_RENDER_HEIGHT = "render_height";
    private static final String XML_TAG_FACE_DETECTOR = "face_detector";
    private static final String XML_TAG_COMPOSITION_INSTRUCTION = "composition_instruction";
    private static final String XML_TAG_START_TIME = "start_timeMs";
    private static final String XML_TAG_END_TIME = "end_timeMs";
    private static final String XML_TAG_CUSTOM_INSTRUCTION = "is_custom";
    private static final String XML_TAG_BACKGROUND_COLOR = "background_color";
    private static final String XML_TAG_TRACK_INSTRUCTION = "track_instruction";
    private static final String XML_TAG_TRACK_ID = "track_id";
    private static final String XML_TAG_FILTER_TYPE = "filter_type";
    private static final String XML_TAG_FILTER_PARAMS = "filter_params";
    private static final String XML_TAG_BEAUTY_TYPE = "beauty_type";
    private static final String XML_TAG_BEAUTY_PARAMS = "beauty_params";
    private static final String XML_TAG_BEAUTY_FACE_TYPE = "beauty_face_type";
    private static final String XML_TAG_BEAUTY_FACE_PARAMS = "beauty_face_params";
    private static final String XML_TAG_BEAUTY_BODY_TYPE = "beauty_body_type";
    private static final String XML_TAG_BEAUTY_BODY_PARAMS = "beauty_body_params";
    private static final String XML_TAG_STICKER_TYPE = "sticker_type";
    private static final String XML_TAG_STICKER_PARAMS = "sticker_params";
    private static final String XML_TAG_NEED_COMPOSITION_INFO = "need_composition_info";

    /**
     * Output goes to a StringWriter, so this name only labels the XML declaration.
     */
    private static final String XML_TAG_UTF8 = "UTF-8";

    /**
     * The serializer's IOException is thrown on. A null composition yields "" instead of an XML
     * document.
     */
    public static final String buildXmlFromVideoComposition(ITVKVideoComposition videoComposition) throws IOException {
        if (videoComposition == null) {
            return "";
        }

        XmlSerializer serializer = Xml.newSerializer();
        String content = "";
        // Holds the id of the track currently being written, reused across tracks.
        int trackId = 0;
        StringWriter writer = new StringWriter();

        // setOutput has to precede startDocument because the declaration is written to the output
        // at once; passing true adds standalone='yes'.
        serializer.setOutput(writer);

        serializer.startDocument(XML_TAG_UTF8, true);
        serializer.startTag("", XML_TAG_EFFECTS);   //<effects>

        // Each header value is plain text, for example a 30 fps composition gives
        // <frame_rate>30</frame_rate>, and face detection gives true or false.
        serializer.startTag("", XML_TAG_FRAME_RATE);//<frame_rate>
        serializer.text(Integer.toString(videoComposition.getFramePerSecond()));
        serializer.endTag("", XML_TAG_FRAME_RATE);  //</frame_rate>

        serializer.startTag("", XML_TAG_RENDER_WIDTH);//<render_width>
        serializer.text(Integer.toString(videoComposition.getVideoRenderWidth()));
        serializer.endTag("", XML_TAG_RENDER_WIDTH);  //</render_width>

        serializer.startTag("", XML_TAG_RENDER_HEIGHT);//<render_height>
        serializer.text(Integer.toString(videoComposition.getVideoRenderHeight()));
        serializer.endTag("", XML_TAG_RENDER_HEIGHT);  //</render_height>

        serializer.startTag("", XML_TAG_FACE_DETECTOR);//<face_detector>
        serializer.text(Boolean.toString(videoComposition.isEnableFaceDetector()));
        serializer.endTag("", XML_TAG_FACE_DETECTOR);  //</face_detector>

        serializer.startTag("", XML_TAG_NEED_COMPOSITION_INFO);//<need_composition_info>
        // 1 is written when a composition listener is set, 0 when it is null.
        if (videoComposition.getCompositionListener() == null) {
            serializer.text(Integer.toString(0));
        } else {
            serializer.text(Integer.toString(1));
        }


        serializer.endTag("", XML_TAG_NEED_COMPOSITION_INFO);  //</need_composition_info>


        List<ITVKVideoInstruction> instructions = videoComposition.getAllVideoCompositionInstructions();
        // A null or empty list writes no instructions, leaving only the header elements under
        // <effects>.
        if (instructions != null && instructions.size() > 0) {
            for (ITVKVideoInstruction instruction : instructions) {
                serializer.startTag("", XML_TAG_COMPOSITION_INSTRUCTION);//<composition_instruction>

                serializer.startTag("", XML_TAG_START_TIME);//<start_timeMs>
                // getTimeRange() is read with no null check, so every instruction must return a
                // time range; times are written as raw long milliseconds.
                serializer.text(Long.toString(instruction.getTimeRange().mStartTime));
                serializer.endTag("", XML_TAG_START_TIME);  //</start_timeMs>

                serializer.startTag("", XML_TAG_END_TIME);//<end_timeMs>
                serializer.text(Long.toString(instruction.getTimeRange().mEndTime));
                serializer.endTag("", XML_TAG_END_TIME);  //</end_timeMs>


                serializer.startTag("", XML_TAG_CUSTOM_INSTRUCTION);//<is_custom>

                // instanceof also matches subclasses of TVKVideoInstruction, which get 0. Any
                // other implementation gets 1 and no further children beyond the two times.
                if (instruction instanceof TVKVideoInstruction) {
                    serializer.text(Integer.toString(0));
                } else {
                    serializer.text(Integer.toString(1));
                }


                serializer.endTag("", XML_TAG_CUSTOM_INSTRUCTION);  //</is_custom>

                if (instruction instanceof TVKVideoInstruction) {
                    serializer.startTag("", XML_TAG_BACKGROUND_COLOR);//<background_color>
                    serializer.text(Integer.toString(((TVKVideoInstruction) instruction).getBackgroundColor()));
                    serializer.endTag("", XML_TAG_BACKGROUND_COLOR);  //</background_color>

                    // getAllTrackInstructions exists only on the concrete class, hence the cast. A
                    // null or empty list leaves the instruction with times, is_custom and
                    // background_color only.
                    List<ITVKVideoTrackInstruction> trackInstructions = ((TVKVideoInstruction) instruction).getAllTrackInstructions();
                    if (trackInstructions != null && trackInstructions.size() > 0) {
                        for (ITVKVideoTrackInstruction track : trackInstructions) {
                            serializer.startTag("", XML_TAG_TRACK_INSTRUCTION);//<track_instruction>

                            serializer.startTag("", XML_TAG_TRACK_ID);//<track_id>
                            trackId = track.getTrackID();
                            serializer.text(Integer.toString(trackId));
                            serializer.endTag("", XML_TAG_TRACK_ID);  //</track_id>

                            // Every track is cast to TVKVideoTrackInstruction, so a list holding
                            // another ITVKVideoTrackInstruction implementation throws
                            // ClassCastException and aborts the whole build.
                            dealVisionWidgetXml(serializer, (TVKVideoTrackInstruction) track);

                            serializer.endTag("", XML_TAG_TRACK_INSTRUCTION);  //</track_instruction>
                        }
                    }
                }

                serializer.endTag("", XML_TAG_COMPOSITION_INSTRUCTION);  //</composition_instruction>
            }
        }

        serializer.endTag("", XML_TAG_EFFECTS);     //</effects>

        // endDocument closes any tags still open and flushes the serializer, so the writer must be
        // read only after it.
        serializer.endDocument();
        content = writer.toString();
        return content;
    }

    // A type value of -1 means the effect is not set and its tag is skipped.
    private static XmlSerializer dealVisionWidgetXml(XmlSerializer serializer, TVKVideoTrackInstruction track) throws IOException {
        // A null serializer or track writes nothing. The same serializer is always returned, and
        // the caller ignores it.
        if (serializer == null || track == null) {
            return serializer;
        }

        // Effects follow a fixed order: filter, beauty, face beauty, body beauty, sticker, each as
        // a type element then a params element. Type and params are independent, so params are
        // still written when the type is skipped. Example: filter type 2 with params {level=80}
        // gives <filter_type>2</filter_type>, then a filter_params element carrying level="80".
        int filterType = track.getFilterType();
        if (filterType != -1) {

            serializer.startTag("", XML_TAG_FILTER_TYPE);//<filter_type>
            serializer.text(Integer.toString(filterType));
            serializer.endTag("", XML_TAG_FILTER_TYPE);  //</filter_type>

        }

        Map<String, String> filterParams = track.getFilterParams();
        if (filterParams != null && filterParams.size() > 0) {
            // Each entry becomes one attribute of an element with no content. Attributes must come
            // right after startTag, which is why the loop sits between startTag and endTag.
            // Entries appear in the map's iteration order, and keys are used as attribute names,
            // so they must be valid XML names.
            Iterator<Map.Entry<String, String>> filterParmsIterator = filterParams.entrySet().iterator();

            serializer.startTag("", XML_TAG_FILTER_PARAMS);//<filter_params>
            while (filterParmsIterator.hasNext()) {
                Map.Entry<String, String> entry = filterParmsIterator.next();
                serializer.attribute("", entry.getKey(), entry.getValue());
            }
            serializer.endTag("", XML_TAG_FILTER_PARAMS);  //</filter_params>


        }

        int beautyType = track.getBeautyType();
        if (beautyType != -1) {

            serializer.startTag("", XML_TAG_BEAUTY_TYPE);//<beauty_type>
            serializer.text(Integer.toString(beautyType));
            serializer.endTag("", XML_TAG_BEAUTY_TYPE);  //</beauty_type>

        }

        Map<String, String> beautyParams = track.getBeautyParams();
        // A null or empty map writes no beauty_params element at all rather than an empty one.
        if (beautyParams != null && beautyParams.size() > 0) {
            Iterator<Map.Entry<String, String>> beautyParmsIterator = beautyParams.entrySet().iterator();

            serializer.startTag("", XML_TAG_BEAUTY_PARAMS);//<beauty_params>
            while (beautyParmsIterator.hasNext()) {
                Map.Entry<String, String> entry = beautyParmsIterator.next();
                serializer.attribute("", entry.getKey(), entry.getValue());
            }
            serializer.endTag("", XML_TAG_BEAUTY_PARAMS);  //</beauty_params>


        }

        int faceType = track.getFaceBeautyType();
        if (faceType != -1) {

            serializer.startTag("", XML_TAG_BEAUTY_FACE_TYPE);//<beauty_face_type>
            serializer.text(Integer.toString(faceType));
            serializer.endTag("", XML_TAG_BEAUTY_FACE_TYPE);  //</beauty_face_type>

        }

        Map<String, String> faceParams = track.getFaceBeautyParams();
        // Face params use the same attribute scheme, so each key must again be a usable attribute
        // name.
        if (faceParams != null && faceParams.size() > 0) {
            Iterator<Map.Entry<String, String>> faceParmsIterator = faceParams.entrySet().iterator();

            serializer.startTag("", XML_TAG_BEAUTY_FACE_PARAMS);//<beauty_face_params>
            while (faceParmsIterator.hasNext()) {
                Map.Entry<String, String> entry = faceParmsIterator.next();
                serializer.attribute("", entry.getKey(), entry.getValue());
            }
            serializer.endTag("", XML_TAG_BEAUTY_FACE_PARAMS);  //</beauty_face_params>


        }

        int bodyType = track.getBodyBeautyType();
        if (bodyType != -1) {

            serializer.startTag("", XML_TAG_BEAUTY_BODY_TYPE);//<beauty_body_type>
            serializer.text(Integer.toString(bodyType));
            serializer.endTag("", XML_TAG_BEAUTY_BODY_TYPE);  //</beauty_body_type>

        }

        Map<String, String> bodyParams = track.getBodyBeautyParams();
        // Body params are written only when the map has at least one entry.
        if (bodyParams != null && bodyParams.size() > 0) {
            Iterator<Map.Entry<String, String>> bodyParmsIterator = bodyParams.entrySet().iterator();

            serializer.startTag("", XML_TAG_BEAUTY_BODY_PARAMS);//<beauty_body_params>
            while (bodyParmsIterator.hasNext()) {
                Map.Entry<String, String> entry = bodyParmsIterator.next();
                serializer.attribute("", entry.getKey(), entry.getValue());
            }
            serializer.endTag("", XML_TAG_BEAUTY_BODY_PARAMS);  //</beauty_body_params>


        }


        int stickerType = track.getStickerType();
        if (stickerType != -1) {

            serializer.startTag("", XML_TAG_STICKER_TYPE);//<sticker_type>
            serializer.text(Integer.toString(stickerType));
            serializer.endTag("", XML_TAG_STICKER_TYPE);  //</sticker_type>

        }

        Map<String, String> stickerParams = track.getStickerParams();
        // Sticker params end the track's effect list; the caller then closes track_instruction.
        if (stickerParams != null && stickerParams.size() > 0) {
            Iterator<Map.Entry<String, String>> stickerParmsIterator = stickerParams.entrySet().iterator();

            serializer.startTag("", XML_TAG_STICKER_PARAMS);//<sticker_params>
            while (stickerParmsIterator.hasNext()) {
                Map.Entry<String, String> entry = stickerParmsIterator.next();
                serializer.attribute("", entry.getKey(), entry.getValue());
            }
            serializer.endTag("", XML_TAG_STICKER_PARAMS);  //</sticker_params>


        }

        return serializer;
    }

}
