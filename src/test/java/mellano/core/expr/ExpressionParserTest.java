/*
 * Lexes one sample text for each token kind from 6 up with a fresh token manager, and checks that
 * the first token has the expected kind and spans the whole sample.
 */
package mellano.core.expr;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

/**
 * The generated token manager must number its kinds as the kept ExpressionParserConstants do.
 */
public class ExpressionParserTest implements ExpressionParserConstants {

	@Test
	public void everyTokenKindLexesAsTheKeptConstant() {
		for (int kind = 6; kind < tokenImage.length; kind++) {
			String image = tokenImage[kind];
			String sample;
			if (image.startsWith("\"")) {
				// A quoted image is the token's literal text, so dropping its two quotes gives
				// exactly the text to lex.
				sample = image.substring(1, image.length() - 1);
			} else if (kind == BANG) {
				sample = "!";
			} else if (kind == AT) {
				sample = "@";
			} else if (kind == NUMERIC_LITERAL) {
				sample = "12.5";
			} else if (kind == STRING_LITERAL) {
				sample = "'a\\'b'";
			} else if (kind == IDENTIFIER) {
				sample = "éa_1";
			} else if (kind == QUOTED_IDENTIFIER) {
				sample = "\"a:b c\"";
			} else {
				continue; // LETTER is private: it never stands alone
			}
			// A fresh token manager for each sample starts lexing at that sample's first
			// character.
			Token token = new ExpressionParserTokenManager(new SimpleCharStream(new StringReader(sample)))
					.getNextToken();
			// Comparing images instead of kind numbers makes a failure name both kinds, with the
			// sample as the message.
			assertEquals(sample, image, tokenImage[token.kind]);
			// The token text must equal the sample, so a token that matches only a prefix fails.
			assertEquals(sample, token.image);
		}
	}
}
