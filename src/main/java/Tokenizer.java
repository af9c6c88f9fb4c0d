/**
 * Splits a text at one delimiter character. Runs of the delimiter give no
 * empty tokens; nextToken() returns the literal "" when no token is left.
 */
public class Tokenizer
{
	private String text;
	private char delimiter;
	private int position = 0;

	public Tokenizer(String text, char delimiter)
	{
		this.text = text;
		this.delimiter = delimiter;
	}

	public boolean hasMoreTokens()
	{
		while (position < text.length() && text.charAt(position) == delimiter)
			position++;
		return( position < text.length() );
	}

	public String nextToken()
	{
		if (!hasMoreTokens()) return( "" );
		int start = position;
		while (position < text.length() && text.charAt(position) != delimiter)
			position++;
		return( text.substring(start, position) );
	}

	/**
	 * @return The number of tokens left
	 */
	public int countTokens()
	{
		int start = position;
		int count = 0;
		while (hasMoreTokens())
		{
			nextToken();
			count++;
		}
		position = start;
		return( count );
	}
}
