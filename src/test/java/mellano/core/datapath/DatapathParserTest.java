/*
 * Lexes single samples with the generated DatapathParserTokenManager and checks three things for
 * each: it comes back as the kind named in DatapathParserConstants, its image is the sample's
 * trimmed text, and the stream ends right after it.
 */
package mellano.core.datapath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

import mellano.core.CoreRuntimeException;
import mellano.core.LStr;

/**
 * The generated token manager must number its kinds as the kept DatapathParserConstants do.
 */
public class DatapathParserTest implements DatapathParserConstants {

	/**
	 * The kinds are compared through their tokenImage text, so a mismatch names both kinds; the
	 * EOF check proves the whole sample was one token.
	 */
	private static void assertKind(int kind, String sample) {
		DatapathParserTokenManager tm = new DatapathParserTokenManager(new SimpleCharStream(new StringReader(sample)));
		Token token = tm.getNextToken();
		assertEquals(sample, tokenImage[kind], tokenImage[token.kind]);
		assertEquals(sample, sample.trim(), token.image);
		assertEquals(sample, EOF, tm.getNextToken().kind);
	}

	@Test
	public void everyTokenKindLexesAsTheKeptConstant() {
		// Whitespace only is skipped, so the first token is EOF.
		assertKind(EOF, " \t\n\r\f");
		String[] separators = { "(", ")", "{", "}", "[", "]", ";", ",", ".", "@", ":", "$", "->", "'", "\"" };
		// The separators are expected as consecutive kinds starting at LPAREN, in exactly this
		// order.
		for (int i = 0; i < separators.length; i++) {
			assertKind(LPAREN + i, separators[i]);
		}
		assertKind(XMLElement, "!Element");
		assertKind(AttribToken, "@MessageType");
		assertKind(DBPropNameToken, "!bal");
		// A whole parenthesised filter is one token, including a ")" inside quotes and an embedded
		// $RQ path.
		assertKind(DBFilter, "(NAME = 'a)b' AND X = $RQ:acct)");
		assertKind(NestedDBFilter, "(UPPER(NAME)='X')");
		assertKind(NodePath, "A+B/TABLE/C+D");
		assertKind(IDENTIFIER, "Vo2");
		assertKind(CONTEXT_IDENTIFIER, "$Main");
		assertKind(ContextName, "$$PTR");
		assertKind(CHARACTERSEQUENCE, "2nd");
		assertKind(DELIMITEDTOKEN, "'it''s'");
		assertKind(DELIMITEDTOKEN, "\"a\"\"b\"");
	}

	@Test
	public void validatePathAcceptsWellFormedPathsOnly() {
		// Each path is validated against default context "M", and validatePath returns
		// Boolean.TRUE for well-formed paths.
		for (String path : new String[] { "$M:a:b", "$X:RequestContext!Element", "$M:a:'k.1'", "$HTTP:x@user",
				"$Main : ACCOUNT (ACCT_NO = 5) : BALANCE", "$Main:ACCOUNT(ACCT_NO=5):ACCT_NO/BUDGET/ACCT_NO(YEAR = 2024):AMOUNT",
				"$Main:ACCOUNT(UPPER(NAME)='X')!bal", "$$PTR", "a:b" }) {
			assertEquals(path, Boolean.TRUE, CoreDataPath.validatePath(null, null, "M", path));
		}
		// Each malformed path must fail with DP_VALIDATE_ERROR, with the path itself as the
		// parameter.
		for (String path : new String[] { "$M:'a", "$", "$M:a:", "$M::a", "$M:(x", "$M:a!", "a/", "$M:a->",
				"$M:'a'b", "!", "$M:a b" }) {
			try {
				CoreDataPath.validatePath(null, null, "M", path);
				fail(path);
			} catch (CoreRuntimeException e) {
				assertEquals(path, LStr.make("DP_VALIDATE_ERROR", path).toString(),
						e.getLocalizableString().toString());
			}
		}
	}
}
