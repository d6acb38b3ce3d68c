import java.io.IOException;
import java.io.StreamTokenizer;

public class NumberReader
{
	/**
	 * Malformed text yields 0.0 instead of an exception.
	 */
	public static double parseNumber(String text)
	{
		try { return new Double(text); }
		catch (NumberFormatException e) { return 0.0D; }
	}

	// Reads a number with an optional exponent part ("e", "E", "e+5", "E-3", "e5")
	public static double readNumber(StreamTokenizer tokenizer) throws IOException
	{
		double mantissa;
		StringBuffer buffer;
		double exponent;
		tokenizer.nextToken();
		// A leading token that is not a number gives 0.0 and is not pushed back.
		if (tokenizer.ttype != StreamTokenizer.TT_NUMBER) return 0.0D;
		mantissa = tokenizer.nval;
		// The tokenizer returns an exponent such as "e5" or "e-3" as one word token.
		if (tokenizer.nextToken() == StreamTokenizer.TT_WORD && (tokenizer.sval.startsWith("e") || tokenizer.sval.startsWith("E")))
		{
			if (!tokenizer.sval.equals("e") && !tokenizer.sval.equals("E"))
			{
				buffer = new StringBuffer();
				// The "1." prefix makes the word parseable: for 2.5 followed by "e3", "1.e3" is
				// 1000, so the result is 2500. A word that is no exponent, such as "edge", is
				// returned for the next read.
				buffer.append("1.").append(tokenizer.sval);
				try { mantissa *= Double.valueOf(buffer.toString()).doubleValue(); }
				catch (NumberFormatException e) { tokenizer.pushBack(); }
				return mantissa;
			}
			tokenizer.nextToken();
			if (tokenizer.ttype == 43)
			{
				tokenizer.nextToken();
				exponent = tokenizer.nval;
			}
			else if (tokenizer.ttype == 45)
			{
				tokenizer.nextToken();
				exponent = -tokenizer.nval;
			}
			else exponent = tokenizer.nval;
			// If the exponent is not a number, the whole value becomes 0.0.
			return (tokenizer.ttype != StreamTokenizer.TT_NUMBER) ? 0.0D : (mantissa * Math.pow(10.0D, exponent));
		}
		// The next token is not an exponent, so it is returned for the next read.
		tokenizer.pushBack();
		return mantissa;
	}
}
