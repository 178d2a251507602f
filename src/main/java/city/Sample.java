package city;

/**
 * Музыка страницы или объект книги для плеера.
 */
public class Sample
{
	public int    bank      = -1;    // номер объекта в книге
	public String name      = null;  // тип содержимого
	public int    m_iRepeat = 0;
	public int    m_iVolume = 0;
	public byte[] m_abData  = null;
}
