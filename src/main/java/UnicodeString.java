/**
 *
 *功能说明:
 * byteArrayToString - 把字节数组转换为字符串
 * stringToByteArray - 把字符串转换为字节数组
 */
public class UnicodeString {


public static String byteArrayToString(byte[] byteArray,int count){

    StringBuffer sb = new StringBuffer("");
    // Each character is read as two bytes, low byte first, so i advances by two per step and count
    // should be even.
    for(int i=0;i<count;){
      int b1 = byteArray[i++];
      //把负的byte转换为256范围的byte
      if(b1<0){
        // Adding 256 turns a negative signed byte back into the range 0 to 255, so -1 becomes 255.
        b1+=256;
      }
      int b2 = byteArray[i++];
      //把负的byte转换为256范围的byte
      if(b2<0){
        b2+=256;
      }
      // For example, the bytes 0x41, 0x00 give 'A'.
      sb.append((char)(b1+(b2<<8)));
    }
    return sb.toString();
  }

  public static String byteArrayToString(byte[] byteArray){
   return byteArrayToString(byteArray,byteArray.length);
  }

  public static byte[] stringToByteArray(String value){
    int len = value.length();
    byte[] byteArray = new byte[len<<1];
    for(int i=0,j=0;i<len;i++){
      char c = value.charAt(i);
      byteArray[j++] = (byte)(c&0xFF);
      // The high byte is stored second, the same order that byteArrayToString reads.
      byteArray[j++] = (byte)(c>>8);
    }
    return byteArray;
  }
}
