/*
 * Pairs an int id with a name and converts it to and from bytes: four little-endian id bytes, then
 * the name through Codec.
 */
package city;

public final class IdName {

  public Main app = null;
  public int m_iId = 0;
  public String m_sName = null;

  public IdName(Main main, int id, String name) {
    app = main;
    m_iId = id;
    m_sName = name;
  }

  public IdName(Main main, byte[] aString) {
    // Masking keeps each byte unsigned so the shifts below don't sign-extend.
    int v0 = aString[0] & 0xFF;
    int v1 = aString[1] & 0xFF;
    int v2 = aString[2] & 0xFF;
    int v3 = aString[3] & 0xFF;
    app = main;
    m_iId = (v3 << 24) | (v2 << 16) | (v1 << 8) | v0;
    m_sName = Codec.toString(aString, 4, aString.length);
  }

  public byte[] toBytes() {
    // Four id bytes plus one byte per name character.
    byte[] aRet = new byte[4 + m_sName.length()];

    aRet[0] = (byte) (m_iId & 0xFF);
    aRet[1] = (byte) ((m_iId >>> 8) & 0xFF);
    aRet[2] = (byte) ((m_iId >>> 16) & 0xFF);
    aRet[3] = (byte) ((m_iId >>> 24) & 0xFF);
    Codec.encodeInto(m_sName, aRet, 4);

    return aRet;
  }

}
