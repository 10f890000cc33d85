/*
 * Wraps one shared Jackson ObjectMapper, set up leniently at class load, to turn JSON text, files
 * and maps into objects and back. It also converts between JSON and Base64-encoded protobuf Struct
 * bytes and decodes a hex-code string format. A push message is parsed by parsePushJson, which may
 * unwrap a URL-encoded payload from a "text" field, and is then checked for its required keys by
 * verifyPushJson. Most helpers log errors and return null or "" rather than throw, but Json2Map,
 * readFile, writeFile, hex2Str and the protobuf converters let exceptions reach the caller.
 */
package com.pelvelio.zingmsg.tools;

import com.google.protobuf.Struct;
import com.google.protobuf.util.JsonFormat;
import com.pelvelio.zingmsg.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.io.JsonStringEncoder;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class JSONU {
    public static final String TAG = "JSONU";
    public static Pattern tabCrLfPattern = Pattern.compile("\t|\r|\n");
    private static ObjectMapper oMapper = null;

    public static boolean isDebug;

    static {
        // The parser accepts single quotes, unquoted field names, comments, NaN and leading zeros,
        // and it maps an empty string to null for object targets. Every method below shares this
        // one mapper.
        oMapper = new ObjectMapper();
        oMapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        oMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        oMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        oMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        oMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        oMapper.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);
        oMapper.configure(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS, true);
        oMapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        oMapper.configure(DeserializationConfig.Feature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);

        // While this is true, parsePushJson logs each decoded payload.
        isDebug = true;
    }

    /**
     * Deletes each tab, CR and LF outright, even inside string values, so "a\nb" becomes "ab".
     * Null or empty input is returned as is.
     */
    public static String formatJsonStr(String msg) throws Exception {
        if (msg != null && msg.length() != 0) {
            Matcher m = tabCrLfPattern.matcher(msg);
            return m.replaceAll("");
        }
        return msg;
    }

    /**
     * The outer JSON is parsed first. If it has a "text" key, that value is URL-decoded ("+"
     * becomes a space), stripped of tabs and line breaks and parsed again, and the inner map
     * replaces the outer one. For example, {"text":"%7B%22nf%22%3A1%7D"} yields {nf=1}. Any
     * failure, including input that parses to JSON null, gives null.
     */
    public static Map parsePushJson(String msg) throws Exception {
        Map ret;
        try {
            ret = oMapper.readValue(msg, Map.class);
            if (ret.containsKey("text")) {
                String textParse = URLDecoder.decode(String.valueOf(ret.get("text")), "utf-8");
                if (isDebug) {
                    LogUtil.debug(textParse, TAG);
                }
                textParse = tabCrLfPattern.matcher(textParse).replaceAll("");
                ret = oMapper.readValue(textParse, Map.class);
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            ret = null;
        }
        return ret;
    }

    /**
     * True only for a non-null map holding all of nf, nt and msg; the values themselves are not
     * checked.
     */
    public static boolean verifyPushJson(Map jObj) {
        return !(jObj == null ||
                !jObj.containsKey("nf") ||
                !jObj.containsKey("nt") ||
                !jObj.containsKey("msg"));
    }

    /**
     * A serialisation failure is logged and gives "", not null.
     */
    public static String getRetJsonStr(Map retMap) {
        String rejson = "";
        try {
            rejson = oMapper.writeValueAsString(retMap);
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
        return rejson;
    }

    public static <T> String toJsonStr(T data) {
        return genUpdateDataReturnJsonStr(data);
    }

    public static <T> String genUpdateDataReturnJsonStr(T data) {
        String rejson = "";
        try {
            rejson = oMapper.writeValueAsString(data);
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
        return rejson;
    }

    /**
     * 16进制字符串toString
     *
     * @param str [0x5E806C613500][2_34e]
     */
    public static String hex2Str(String str) throws Exception {
        // Splits on the marker "2_3", discards whatever precedes the first marker and reads each
        // following piece as a hexadecimal character code. For example, "x2_3412_342" gives pieces
        // x, 41 and 42, and so "AB". Returns null when the marker is absent. An empty piece
        // between adjacent markers, or any piece that is not hex, throws NumberFormatException.
        String s = null;
        if (str != null && !str.equals("") && str.indexOf("2_3") != -1) {
            String[] strs = str.split("2_3");
            StringBuffer sb = new StringBuffer();
            for (int i = 1; i <= strs.length - 1; i++) {
                sb.append(new Character((char) (Integer.parseInt(strs[i], 16))));
            }

            s = sb.toString();
        }
        return s;
    }

    public static Object readFile(String fileName, Class<?> classType) throws IOException {
        // A missing file or bad JSON throws IOException.
        return oMapper.readValue(new File(fileName), classType);
    }

    public static void writeFile(String fileName, Object obj) throws IOException {
        // Overwrites the file, whose parent folder must already exist.
        oMapper.writeValue(new File(fileName), obj);
    }

    public static <T> T Json2Map(String jsonStr, String pType) throws Exception {
        Object o;
        // With pType "string", each entry is passed through String.valueOf, so 1 becomes "1" and a
        // nested object becomes its Map text; entries with a null key or value are dropped. Any
        // other pType returns the parsed map unchanged. The cast to T is unchecked, so a wrong T
        // fails only at the caller.
        if (pType != null && pType.equals("string")) {
            o = new HashMap<String, String>();
            Map mapTmp = oMapper.readValue(jsonStr, Map.class);
            Set<Map.Entry> jsonSet = mapTmp.entrySet();
            Iterator<Map.Entry> iJson = jsonSet.iterator();
            while (iJson.hasNext()) {
                Map.Entry eJson = iJson.next();
                if (eJson.getValue() != null && eJson.getKey() != null) {
                    String value = String.valueOf(eJson.getValue());
                    String key = String.valueOf(eJson.getKey());
                    ((HashMap<String, String>) o).put(key, value);
                }
            }
        } else {
            o = oMapper.readValue(jsonStr, Map.class);
        }
        return (T) o;
    }

    /**
     * 字符串转json 实体对象
     */
    public static <T> T stringToJSON(String s, Class<T> clazz) {
        T r = null;
        try {
            // A String target returns the input untouched, without parsing.
            if (String.class.equals(clazz)) {
                return (T) s;
            }
            r = oMapper.readValue(s, clazz);
        } catch (IOException e) {
            LogUtil.error(e, TAG);
        }
        return r;
    }

    public static <T> T str2Obj(String data, Class<T> pClass) throws Exception {
        // Empty data or a null class gives null before any parsing.
        if (StringUtils.isEmpty(data) || pClass == null) {
            return null;
        }
        return stringToJSON(data, pClass);
    }

    public static <T> T str2Obj(String data, TypeReference<T> typeReference) {
        T r = null;
        if (StringUtils.isEmpty(data) || typeReference == null) {
            return null;
        }
        try {
            // Only a plain String type matches here; as in stringToJSON, such data is returned
            // unparsed.
            if (String.class.equals(typeReference.getType())) {
                return (T) data;
            }
            r = oMapper.readValue(data, typeReference);
        } catch (IOException e) {
            LogUtil.error(LogUtil.fmtThrowable(e), TAG);
        }
        return r;
    }

    public static String pb2json(String pb) throws Exception {
        // The bytes must hold a protobuf Struct, that is, a JSON object. Struct keeps every number
        // as a double, so 1 prints back as 1.0.
        byte[] pbByte = Base64.decodeBase64(pb);
        Struct.Builder paramMessageBuilder = Struct.newBuilder();
        Struct paramMessage = paramMessageBuilder.mergeFrom(pbByte).build();
        return JsonFormat.printer().print(paramMessage);

    }

    public static String json2pb(String json) throws Exception {
        String pbStr = null;
        if (StringUtils.isNotEmpty(json)) {
            Struct.Builder paramMessageBuilder = Struct.newBuilder();
            // Struct takes only a JSON object at the top level, so an array, a scalar or malformed
            // text throws InvalidProtocolBufferException. Empty input skips all this and returns
            // null.
            JsonFormat.parser().ignoringUnknownFields().merge(json, paramMessageBuilder);
            Struct paramMessage = paramMessageBuilder.build();
            byte[] pbByte = paramMessage.toByteArray();
            pbStr = new String(Base64.encodeBase64(pbByte), "UTF-8");

        }
        return pbStr;
    }

    /**
     * 功  能:将字符串Map 转字符串 形式的Json
     *
     * @param jsonMap
     */
    public static String map2JsonStr(HashMap<String, String> jsonMap) {
        // Every value is written as a JSON string, so "1" stays quoted rather than becoming a
        // number. Entry order follows HashMap iteration, and an empty map gives {}.
        StringBuffer jsonSb = new StringBuffer();
        jsonSb.append("{");

        Set<Map.Entry<String, String>> jsonSet = jsonMap.entrySet();
        Iterator<Map.Entry<String, String>> iJson = jsonSet.iterator();
        while (iJson.hasNext()) {
            Map.Entry<String, String> eJson = iJson.next();
            String value = eJson.getValue();
            String key = eJson.getKey();
            jsonSb.append("\"");
            // Quotes, backslashes and control characters are escaped; other text is kept as it
            // was, a null still as "null".
            jsonSb.append(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(key)));
            jsonSb.append("\"");
            jsonSb.append(":");
            jsonSb.append("\"");
            jsonSb.append(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
            jsonSb.append("\"");
            // A comma goes only between entries, never after the last.
            if (iJson.hasNext()) {
                jsonSb.append(",");
            }
        }
        jsonSb.append("}");
        return jsonSb.toString();
    }
}
