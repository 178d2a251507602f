/*
 * Holds a value that is either an int or a byte array, with null bytes marking the int form, and
 * converts between the two only when asked. Reading it as an int parses the bytes as decimal text
 * and then drops them, while getBytes renders an int as its decimal digits. The static methods
 * treat a byte array as a grid in which byte 1 starts a row, byte 0 starts an item and byte 12
 * makes the next byte be skipped. array builds such a grid, index, rown, nitem and nrow find and
 * count within it, and get, set and setitem read or swap one item's data through findItem,
 * skipItem and replace.
 */
package city;

public final class Variant
{
	// целое значение
	public int m_iValue = 0;

	// байтовое значение (null - значение целое)
	public byte[] bytes = null;

	public Variant( int iValue )
	{
		m_iValue = iValue;
	}

	public Variant( byte[] bytes )
	{
		this.bytes = bytes;
	}

	public Variant( byte[] bytes, int iValue )
	{
		this.bytes = bytes;
		m_iValue = iValue;
	}

	public Variant( String s )
	{
		bytes = Codec.encodeString( s );
	}

	public String toString()
	{
		if( bytes == null )
			return String.valueOf( m_iValue );

		if( bytes.length == 0 )
			return "";

		return Codec.toString( bytes, 0, bytes.length );
	}

	/**
	 * Overloads rather than overrides Object.equals. Two int forms compare numerically; otherwise
	 * an int side is first turned into its decimal digits and the comparison is done on bytes.
	 */
	public boolean equals( Variant v )
	{
		if( v == null )
			return false;
			
        if( bytes == null && v.bytes == null )
			return m_iValue == v.m_iValue;
		
		return Codec.isEq( getBytes(), v.getBytes() );
	}

	/**
	 * The clone shares the same bytes array, so an in-place change, such as a same-size set, shows
	 * in both.
	 */
	public Variant getClone()
	{
		Variant variant = new Variant( m_iValue );
		variant.bytes = bytes;
		return variant;
	}

	public boolean isEmpty()
	{
		// An empty array is both empty here and an integer per isInteger, and toInt reads it as 0.
		return bytes != null && bytes.length == 0;
	}
	
	public boolean isInteger()
	{
		return bytes == null || bytes.length == 0;
	}

	public byte[] getBytes()
	{
		return bytes != null? bytes : String.valueOf( m_iValue ).getBytes();
	}

	// целое значение с преобразованием из байтов
	public int getInt()
	{
        // Throws NumberFormatException when the bytes are not decimal text; on success the variant
        // switches to int form.
        toInt();
		return m_iValue;
	}

	// сравнение
	public int compare( final int value ) throws Exception
	{
		toInt();
		// Only the sign of the result is meant to give the order.
		return m_iValue - value;
	}

	// равно?
	public boolean isEq( final int value )
	{
		try
		{
			toInt();
			return m_iValue == value;
		}
		catch( final Exception ex )
		{
			// A parse failure is swallowed and reported as not equal.
			return false;
		}
	}

	// дополнение байтовым массивом, например суммирование строк
	public void concat( byte[] bytes )
	{
		if( isEmpty() )
			this.bytes = bytes;
		else
		{
			// For an int form this gives its digits, so 12 concatenated with "3" becomes "123".
			byte[] old = getBytes();

			if( bytes.length == 0 )
				this.bytes = old;
			else
			{
				this.bytes = new byte[ old.length + bytes.length ];
				System.arraycopy( old, 0, this.bytes, 0, old.length );
				System.arraycopy( bytes, 0, this.bytes, old.length, bytes.length );
			}
		}
	}

	// целочисленные операции
	public static int intOp( final int op, final int operand1,  final int operand2, final boolean replacement )
	{
		switch( op )
		{
			case 0:

				// With replacement, ops 0 and 1 set and clear bits: op 1 on 6 and 3 gives 6 & ~3 =
				// 4 instead of 6 - 3 = 3.
				return replacement? operand1 | operand2 : operand1 + operand2;

			case 1:

				return replacement? operand1 & ~operand2 : operand1 - operand2;

			case 2:

				return operand1 ^ operand2;

			case 3:

				return operand1 & operand2;

			case 4:

				return operand1 | operand2;

			case 5:

				// Unary, so operand1 is ignored.
				return ~operand2;

			case 6:

				return operand1 * operand2;

			case 7:

				// Ops 7 and 8 throw ArithmeticException when operand2 is 0.
				return operand1 / operand2;

			case 8:

				return operand1 % operand2;
		}

		// на всякий случай
		return operand2;
	}

	// целочисленные операции
	public void intOp( final int op, final int iValue )
	{
		toInt();

		// toInt leaves an empty array in place, so it is cleared here to keep the result in int
		// form.
		bytes = null;
		m_iValue = intOp( op, m_iValue, iValue, false );
	}

	// массив - пример {3,2,(Bar)} = {(0)(Bar)(0)(Bar)/(0)(Bar)(0)(Bar)/(0)(Bar)(0)(Bar)} { /,item1,/,item2,/}
	public static byte[] array( int m, int n, byte[] def ) // возвращает чистый
	{
		if( m < 1 || n < 1 )
			throw new RuntimeException( "Недопустимый размер массива " + "[" + m + "," + n + "]" );

		// For example, m=2 and n=3 with a 2-byte default gives 2 + 3*2*3 = 20 bytes: each row is a
		// 1, then three repeats of a 0 followed by the default.
		byte[] bytes = new byte[ m + ( def.length + 1 ) * m * n ];

		for( int h = 0, i = 0; i < m; i ++ )
		{
			// разделитель строк
			bytes[h ++] = (byte) 1;

			for( int j = 0; j < n; j ++ )
			{
				// разделитель элементов
				bytes[h ++] = (byte) 0;

				System.arraycopy( def, 0, bytes, h, def.length );
				h += def.length;
			}
		}

		return bytes;
	}

	// вернуть индекс элемента в массиве
	public static int index( byte[] bytes, int m, int n )
	{
		// h counts rows, k counts items in the current row and resets at each 1, and index counts
		// all items, so the result is the flat position: with three items per row, [1,0] gives 3.
		for( int index = -1, h = -1, k = -1, j = 0; h != m || k != n; j ++ )
		{
			if( j >= bytes.length )
				throw new RuntimeException( "Элемент [" + m + "," + n + "]" + " не найден" );

			int b = bytes[j];

			switch( b )
			{
				case 12:

					// This increment plus the loop's own skips the byte after a 12, so an escaped
					// 0 or 1 is not taken as a marker.
					j ++;
					break;

				case 0:

					k ++;
					index ++;
					break;

				case 1:

					h ++;
					k = -1;
					break;
			}

			if( h == m && k == n )
				return index;
		}

		return -1;
	}

	// число элементов массива
	public static int nitem( byte[] bytes )
	{
		return ndel( bytes, 0 );
	}

	// число строк массива
	public static int nrow( byte[] bytes )
	{
		return ndel( bytes, 1 );
	}

	// номер строки по индексу
	public static int rown( byte[] bytes, int index )
	{
		int h = -1;

		// Stops just after the index-th item marker and returns the zero-based row that holds it.
		for( int i = -1, j = 0; i != index; j ++ )
		{
			if( j >= bytes.length )
				throw new RuntimeException( "Элемент с индексом " + index + " не найден" );

			int b = bytes[j];

			switch( b )
			{
				case 12:

					j ++;
					break;

				case 1:

					h ++;
					break;

				case 0:

					i ++;
					break;
			}
		}

		return h;
	}

	// данные с заданного элемента
	public static byte[] get( byte[] bytes, int i )
	{
		int h = findItem( bytes, i );
		// h is the item's first data byte and skipItem gives the next marker or the array end, so
		// l is the data length and can be 0.
		int l = skipItem( bytes, h ) - h;

		byte[] data = new byte[l];
		System.arraycopy( bytes, h, data, 0, l );
		return data;
	}

	// установка нового значения
	public static byte[] set( byte[] bytes, int i, byte[] data )
	{
		int h = findItem( bytes, i );
		int l = skipItem( bytes, h );

		// If data has the same length as the old item, the input array is overwritten and
		// returned; otherwise a new array is returned.
		return replace( bytes, h, l, data, 0, data.length );
	}

	// замещение данных с заданного элемента
	public static byte[] setitem( byte[] bytes, int i, byte[] data, int k )
	{
		int h = findItem( bytes, i );
		int l = skipItem( bytes, h );

		// Item k of data is the source, so an item can be copied from one grid into another.
		int h1 = findItem( data, k );
		int l1 = skipItem( data, h1 );

		return replace( bytes, h, l, data, h1, l1 );
	}

	// преобразование из массива байтов в целое
	private void toInt()
	{
		if( bytes != null )
		{
			if( bytes.length == 0 )
				m_iValue = 0;
			else
			{
				// new String uses the platform charset; if parsing fails, bytes is left unchanged.
				m_iValue =  Integer.parseInt( new String( bytes ) );
				bytes = null;
			}
		}
	}

	/**
	 * Counts bytes equal to del that are not escaped; nitem counts 0s and nrow counts 1s.
	 */
	private static int ndel( byte[] bytes, final int del )
	{
		int n = 0;

		for( int j = 0; j < bytes.length; j ++ )
		{
			int b = bytes[j];

			if( b == 12 )
			{
				j ++;
				continue;
			}

			if( b == del )
				n ++;
		}

		return n;
	}

	// поиск элемента
	private static int findItem( byte[] bytes, int n )
	{
		int j = 0;

		// After the n-th 0 is read, the loop increment leaves j on that item's first data byte; a
		// missing item throws rather than returning -1.
		for( int i = -1; i != n; j ++ )
		{
			if( j >= bytes.length )
				throw new RuntimeException( "Элемент с индексом " + n + " не найден" );

			int b = bytes[j];

			switch( b )
			{
				case 12:

					j ++;
					break;

				case 0:

					i ++;
					break;
			}
		}

		return j;
	}

	// поиск конца значения элемента
	private static int skipItem( byte[] bytes, int h )
	{
		int j = h;

		for( ; j < bytes.length; j ++ )
		{
			int b = bytes[j];

			if( b == 12 )
			{
				j ++;
				continue;
			}

			// Stops at the next item or row marker, so the range from h up to the result holds
			// only this item's data.
			if( b == 0 || b == 1 )
				return j;
		}

		return j;
	}

	// установка нового значения
	private static byte[] replace( final byte[] bytes, final int h, final int l, byte[] data, final int h1, final int l1 )
	{
		int dsize = l - h;
		int isize = l1 - h1;

		if( dsize == isize )
		{
			System.arraycopy( data, h1, bytes, h, dsize );
			return bytes;
		}

		// размер нового значения
		int size = bytes.length - dsize + isize;

		byte[] values = new byte[size];

		System.arraycopy( bytes, 0, values, 0, h );
		System.arraycopy( data, h1, values, h, isize );
		System.arraycopy( bytes, l, values, h + isize, bytes.length - l );

		return values;
	}
}
