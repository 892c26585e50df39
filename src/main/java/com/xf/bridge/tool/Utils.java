/*
 * Stateless helpers used across the bridge: an MD5 hex digest, reading a stream fully into bytes
 * (DomXmlParser uses it for the encoded config), and a heuristic UTF-8 check. They also read the
 * app's version code and do day arithmetic on yyyy-MM-dd strings, in the same format
 * getStringDateShort produces.
 */
package com.xf.bridge.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {
    public static String md5(String str) {
        // TextUtils.isEmpty treats null as empty, so null and "" both return "".
        if (TextUtils.isEmpty(str)) {
            return "";
        } else {
            String md5 = "";
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // getBytes uses the platform default charset. The 16-byte digest becomes 32
                // lowercase hex characters, with byte 0x0F padded to "0f".
                byte[] bytes = md.digest(str.getBytes());
                for (byte b : bytes) {
                    String tmp = Integer.toHexString(b & 0XFF);
                    if (tmp.length() == 1) {
                        tmp = "0" + tmp;
                    }
                    md5 += tmp;
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return md5;
        }
    }
    /**
     * Reads one byte at a time until end of stream; the caller keeps ownership of is, which is not
     * closed here.
     */
    public static byte[] InputStreamToByte(InputStream is) throws IOException {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        int ch;
        while ((ch = is.read()) != -1) {
            bytestream.write(ch);
        }
        byte bytes[] = bytestream.toByteArray();
        bytestream.close();
        return bytes;
    }
    public static boolean isUTF8(byte[] data){
        int i = 0;
        int len=data.length;
        int ascii=0;//计算单字节字符
        int utf8 = 0;//计算多字节字符
        while (i < len) {
            // Bytes are signed, so only 0 to 127 survive the 0x7f mask unchanged. In the signed
            // ranges below, -64 to -33 is a two-byte lead (0xC0 to 0xDF), -32 to -17 a three-byte
            // lead (0xE0 to 0xEF), and -128 to -65 a continuation byte (0x80 to 0xBF).
            int value=data[i];
            //判断最高位是否为0
            if((value&0x7f)==value){
                //表示一个8位的ASCII字符
                i++;
                ascii++;
            }else{
                //是否为110---（byte为有符号数）
                if(-64<=data[i]&&data[i]<=-33&&i+1<len&&(data[i+1]>=-128&&data[i+1]<=-65)){
                    //表示一个双字节UTF8编码（或一个DBCS双字节编码），此处不做区分
                    i+=2;
                    utf8+=2;
                    //110  10      110  10
                }else if(data[i]>=-32&&data[i]<=-17&&i+2<len&&(data[i+1]>=-128&&data[i+1]<=-65)&&(data[i+2]>=-128&&data[i+2]<=-65)){
                    //表示一个Unicode码完整编辑
                    i+=3;
                    // Four-byte sequences are not recognised, so their bytes fall to the next
                    // branch one at a time and lower the ratio.
                    utf8+=3;
                    //1110   10    10
                }else{
                    //不是UTF8编码
                    i++;
                }
            }
        }

        // All-ASCII input, including an empty array, is accepted, so the else branch never divides
        // by zero.
        if (ascii==len){
            return true;
        }else {

            // Integer percent of non-ASCII bytes that formed valid sequences. For example, 13
            // three-byte sequences plus one stray byte give 39*100/40 = 97, accepted since 97 > 95
            // and 39 > 30.
            int percent=utf8*100/(len-ascii);
            if(percent>98)
                return true;
            else if(percent>95 && utf8>30)
                return true;

        }

        return false;
    }
    /**
     * Returns 0 for a null context or when the package is not found.
     */
    public static int getVersionCode(Context mContext) {
        if(mContext==null)
            return 0;
        try {
            PackageManager manager=mContext.getPackageManager();
            String pkgName=mContext.getPackageName();
            PackageInfo info = manager.getPackageInfo(pkgName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NameNotFoundException", "Could not find version info.", e);
        }

        return 0;
    }
    public static int getDayBetweenTwoDate(String dateStart,String dateEnd){
        int betweenDays_=0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date start = format.parse(dateStart);
            Date end = format.parse(dateEnd);
            Calendar fromCalendar = Calendar.getInstance();
            fromCalendar.setTime(start);
            Calendar toCalendar = Calendar.getInstance();
            toCalendar.setTime(end);
            int fromSeconds = (int)(fromCalendar.getTime().getTime()/1000);
            int toSeconds = (int)(toCalendar.getTime().getTime()/1000);
            // Start minus end in whole days: a start ten days after the end gives 10, the reverse
            // gives -10. Rounded, as a day across a daylight-saving change has 23 or 25 hours.
            betweenDays_=(int) Math.round((fromSeconds- toSeconds)/(24.0*3600));
        } catch (ParseException e) {
            // An unparsable date leaves the result 0, the same as two equal dates.
            e.printStackTrace();
        }
        return betweenDays_;
    }
    public static String getStringDateShort() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = formatter.format(currentTime);
        return dateString;
    }
}
