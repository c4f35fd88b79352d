/*
 * Loads one resource's text into parsedText, with textPos as a cursor shared by all reads. Each
 * read method skips forward from textPos to the first char that can start its token, takes the
 * token and moves textPos just past it. Calls therefore consume the text in order, and one kind of
 * read skips over tokens of another kind. With no token left they return null, or 0 for readInt,
 * and leave textPos unchanged; reset rewinds to the start.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Читает текстовый ресурс и разбирает из него слова, теги, числа и строки в кавычках
 */
public final class TextReader {
	public String parsedText;
	public int lengthOfText = 0;
	public int textPos = 0;
	
	public final String loadText(String url)
	{
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(url));
		StringBuffer sb = new StringBuffer();

		try
		{
			int i;
			while((i=dis.read()) != -1){ 
				// 192 + 848 = 1040, which is U+0410, so bytes 192 to 255 become U+0410 to U+044F,
				// the ranges TextBox.glyphCode maps to letter tiles; other bytes keep their value.
				if (i >= 192 && i <= 255) i+= 848; // base offset
				sb.append((char)i);
			}
			dis.close();
		} catch(Exception ex) {}

		parsedText = sb.toString();

		lengthOfText=parsedText.length();
		textPos=0;
		
		return parsedText;
	}
	public final void clear()
	{
		parsedText=null;
	}
	private static boolean isIdentStart(char ch)
	{
		if( ( ch >= 'a' && ch <= 'z' ) || (ch >= 'A' && ch <= 'Z') ||
		( ch == '_') )
			return true;
		return false;
	}
	private static boolean isDigit(char ch)
	{
		if( ch >= '0'  && ch <= '9')
			return true;
		return false;
	}
	/**
	 * A word starts with a letter or '_' and may then contain digits, so "x1y 2" gives "x1y".
	 */
	public final String readWord()
	{
		int i;
		char ch;

		// Ищет начало слова
		i=textPos;
		while(i < lengthOfText)
		{
			ch=parsedText.charAt(i);
			if(isIdentStart(ch)) break;
			++i;
		}
		if(i>=lengthOfText) return null;

		// Ищет конец
		int start=i++;
		while(i < lengthOfText)
		{
			ch=parsedText.charAt(i);
			if (!isIdentStart(ch) && !isDigit(ch))
				break;
			++i;
		}

		textPos=i;
		return parsedText.substring(start,i);
	}
	/**
	 * The result keeps the '<' and the letters or '_' after it, but not digits, so "<hp 5>" gives
	 * "<hp" and leaves textPos on the space, where a following readInt returns 5.
	 */
	public final String readTagName()
	{
		int i;
		char ch;

		// Ищет начало <
		i=textPos;
		while(i<lengthOfText)
		{
			ch=parsedText.charAt(i);
			if(ch == '<') break;
			++i;
		}
		if( i >= lengthOfText) return null;

		// Ищет конец
		int start=i++;
		while(i<lengthOfText)
		{
			ch=parsedText.charAt(i);
			if(!isIdentStart(ch)) break;
			++i;
		}

		textPos=i;
		return parsedText.substring(start,i);
	}
	public final int readInt()
	{
		int i;
		char ch;

		// Ищет начало цифры
		i=textPos;
		while(i<lengthOfText)
		{
			ch=parsedText.charAt(i);
			if(isDigit(ch))break;
			++i;
		}
		// No sign is read, so "-3" gives 3; a digit run beyond int range makes parseInt throw.
		if(i>=lengthOfText)return 0;

		// Ищет конец
		int start=i++;
		while(i<lengthOfText)
		{
			ch=parsedText.charAt(i);
			if(!isDigit(ch)) break;
			++i;
		}

		textPos=i;

		return Integer.parseInt(parsedText.substring(start,i));
	}

	public final String readQuoted()
	{
		int i;
		char ch;

		// Ищет начало "
		i=textPos;
		while(i<lengthOfText)
		{
			ch=parsedText.charAt(i);
			if( ch == '\"') break;
			++i;
		}
		// Without a closing quote the rest of the text is returned and textPos ends one past the
		// end.
		if(i>=lengthOfText) return null;

		// Ищет конец
		int start=i;

		i++;
		while(i<lengthOfText)
		{
			ch=parsedText.charAt(i);
			if(ch == '\"'){break;}
			++i;
		}

		textPos=i+1;

		// Если строка пустая
		if(i == start+1)
			return "";

		// Берет в кавычках
		return parsedText.substring(start+1,i);
	}

	public final void reset()    
    {
        textPos = 0;
    }    
}
