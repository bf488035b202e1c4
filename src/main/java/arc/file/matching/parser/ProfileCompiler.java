/*
 * Compiles a textual profile definition into a Profile tree by recursive descent over tokens from
 * PatternTokenManager. compile borrows a parser from a static pool. parseProfile walks nested
 * profiles and their rules, and rule conditions go through parseOr, parseAnd, parseUnit and
 * parseAtom, which build matcher objects. Fetched tokens are kept in one linked chain that starts
 * at a blank Token, so peekKind, the two-token lookaheads and consumeToken all reuse them. Each
 * successful consumeToken bumps a generation counter, and choice points and recorded lookaheads
 * are stamped with it so that a failed match can list the token kinds acceptable there. A
 * ParseException is turned into ExSyntaxError, carrying the line, column, expected strings and the
 * offending token.
 */
package arc.file.matching.parser;

import archive.ProfileConstruct;
import archive.DirectoryConstruct;
import archive.Profile;
import archive.SingleFileSource;
import archive.AndMatcher;
import archive.OrMatcher;
import archive.DescendantMatcher;
import archive.ExistsMatcher;
import archive.ContentMatcher;
import archive.ExtensionMatcher;
import archive.BaseNameGroupMatcher;
import archive.NameMatcher;
import archive.RegexNameMatcher;
import archive.IsDirectory;
import archive.IsFile;
import archive.NotExpression;
import archive.NamedExpression;
import archive.GroupExpression;
import archive.LookaheadRecord;
import archive.TokenConstants;
import archive.PatternTokenManager;
import archive.CharStream;
import archive.Token;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * All parse state is per instance. acquire hands each instance to one compile call at a time, and
 * the constructor or ReInit resets that state before each use.
 */
public final class ProfileCompiler implements TokenConstants {
  /**
   * Holds idle parsers. Each call either pops one or creates one, and always pushes it back, so
   * the size never exceeds the largest number of compile calls that ran at once.
   */
  private static Stack pool = new Stack();
  /**
   * Both pool methods synchronize on the class, so two concurrent calls never pop the same
   * instance. A reused instance gets the new reader through ReInit.
   */
  private static synchronized ProfileCompiler acquire(Reader reader) {
    if (pool.isEmpty()) {
      return new ProfileCompiler(reader);
    } else {
      ProfileCompiler compiler = (ProfileCompiler) pool.pop();
      ReInit(compiler, reader);
      return compiler;
    }
  }
  private static synchronized void release(ProfileCompiler parser) {
    pool.push(parser);
  }
  /** Token manager. */
  private PatternTokenManager tokenManager;

  /** Input stream. */
  private CharStream charStream;

  /** Current token. */
  private Token token;

  /** Next token. */
  private Token nextToken;

  /** Next token kind. */
  private int nextKind;

  /** Scan position during lookahead. */
  private Token scanToken;

  /** Last token read during lookahead. */
  private Token lastScanToken;

  /** Remaining lookahead amount. */
  private int lookaheadCount;

  /**
   * Compiles a profile definition read from the given reader.
   */
  public static Profile compile(Reader reader)
                                throws ExSyntaxError
  {
    return parseReader(reader, null);
  }

  private static Profile parseReader(Reader reader, String unused)
                                     throws ExSyntaxError
  {
    // The reader is wrapped in a BufferedReader on every call, whether the parser is new or
    // pooled.
    ProfileCompiler parser = acquire(new BufferedReader(reader));
    try {
      final Profile profile = parser.parseProfile();
      // Requires a kind 0 token right after the top-level profile block. Any other token makes
      // consumeToken throw, so extra tokens after the block are reported as a syntax error.
      parser.consumeToken(0);
      return profile;
    } catch (ParseException exc) {
      // currentToken is the last token consumed, so its next field is the token that failed to
      // match. When no token is attached, the line is reported as -1.
      if (exc.currentToken == null) {
        throw new ExSyntaxError(null, -1, exc.getMessage());
      } else {
        String found
            = "Found \"" + exc.currentToken.next.image + "\"";
        throw new ExSyntaxError(null, exc.currentToken.next.beginLine,
                                exc.currentToken.next.beginColumn,
                                expectedTokenStrings(exc), found);
      }
    } finally {
      // Runs on success and on failure, including errors that are not ParseException, such as the
      // AssertionError from an odd-length hex string, so the instance always returns to the pool.
      release(parser);
    }
  }

  /**
   * Turns each expected sequence of token kinds into one string by joining the kinds' images, each
   * followed by a space.
   */
  private static Vector expectedTokenStrings(ParseException exc) {
    final Vector expectedTokenStrings
        = new Vector(exc.expectedSequences.length);
    for (int i = 0; i < exc.expectedSequences.length; ++i) {
      String expectedString = "";
      for (int j = 0; j < exc.expectedSequences[i].length; ++j) {
        expectedString += exc.tokenImages[exc.expectedSequences[i][j]] + " ";
      }
      // Only sequences whose last kind is not 0 get "..." appended. For example, the sequence {46,
      // 23} becomes the image of 46, a space, the image of 23, a space, then "...".
      if (exc.expectedSequences[i][exc.expectedSequences[i].length - 1] != 0) {
        expectedString += "...";
      }
      expectedTokenStrings.add(expectedString);
    }
    return expectedTokenStrings;
  }

  /**
   * Handles only lowercase letters. The single caller lowercases the hex string before calling it.
   */
  private static byte hexDigitValue(char hex) {
    switch (hex) {
      case '0':
        return 0x0;
      case '1':
        return 0x1;
      case '2':
        return 0x2;
      case '3':
        return 0x3;
      case '4':
        return 0x4;
      case '5':
        return 0x5;
      case '6':
        return 0x6;
      case '7':
        return 0x7;
      case '8':
        return 0x8;
      case '9':
        return 0x9;
      case 'a':
        return 0xa;
      case 'b':
        return 0xb;
      case 'c':
        return 0xc;
      case 'd':
        return 0xd;
      case 'e':
        return 0xe;
      case 'f':
        return 0xf;
      default:
        return 0x0;
    }
  }

  /**
   * Parses one profile block. It reads token 13, a name and token 14, then any nested child
   * profiles, then any rules, then closes with token 15. Nested blocks are parsed by recursion.
   */
  private Profile parseProfile()
                        throws ParseException {
    String name;
    Profile parent = null;
    Vector fileRules = new Vector();
    Vector childProfiles = new Vector();
    consumeToken(13);
    name = parseName();
    consumeToken(14);
    while(true) {
      // nextKind caches the kind of the peeked token. -1 means not yet peeked, and consumeToken
      // resets it after every token.
      final int kind
          = (this.nextKind == -1) ? peekKind() : this.nextKind;

      // The default branch stamps choice point 0 with the current generation. If the next
      // consumeToken fails before another match, mask 0 is added to the expected kinds in the
      // error.
      switch (kind) {
        case 13:
          break;
        default:
          choiceDefaultGen[0] = jj_gen;
          break;

        }
      // Child profiles must all come before the first rule. Once the rule loop has started, a kind
      // 13 token ends that loop and then fails at the closing consumeToken(15).
      if (kind == 13)  {
        final Profile child = parseProfile();
        childProfiles.add(child);
      } else {
        break;
      }
    }
    while(true) {
      final int kind
          = (this.nextKind == -1) ? peekKind() : this.nextKind;

      switch (kind) {
        case 18:
          break;
        default:
          choiceDefaultGen[1] = jj_gen;
          break;

        }
      if (kind == 18)  {
        // A rule is 18, a name, 14, 22, an optional 47, then 14, a condition and 15, then a
        // trailer clause and a closing 15.
        ProfileConstruct fileRuleExpr;
        String pattern = null;
        String title = null;
        boolean fileRule = true;
        boolean hasCount = false;
        Number count = null;
        consumeToken(18);
        final String ruleName = parseName();
        consumeToken(14);
        consumeToken(22);
        // A kind 47 here negates the whole condition that follows, not just its first unit.
        boolean not = false;
        switch ((this.nextKind == -1) ? peekKind() : this.nextKind) {
          case 47:
            consumeToken(47);
            not = true;
            break;
          default:
            choiceDefaultGen[7] = jj_gen;
            break;

          }
        consumeToken(14);
        final ProfileConstruct primary = parseOr();
        consumeToken(15);
        // When negated, the rule name and the other fields set further down go on the
        // NotExpression wrapper, not on the inner expression.
        fileRuleExpr = not ? new NotExpression(primary) : primary;
        // The trailer is either a type clause, led by 19 and optionally preceded by 41 42 43, or a
        // group clause led by 37. Any other kind is an error.
        switch ((this.nextKind == -1) ? peekKind() : this.nextKind) {
          case 19:
          case 41:
          {
            switch ((this.nextKind == -1)
                    ? peekKind() : this.nextKind) {
              case 41:
                consumeToken(41);
                consumeToken(42);
                consumeToken(43);
                // With hasCount set but no kind 44 number, count stays null and archiveLevel
                // becomes 0 below. With 44 followed by 3, archiveLevel becomes 3.
                hasCount = true;
                switch ((this.nextKind == -1)
                        ? peekKind() : this.nextKind) {
                  case 44:
                    consumeToken(44);
                    count = parseNumber();
                    break;
                  default:
                    choiceDefaultGen[2] = jj_gen;
                    break;
                  }
                break;
              default:
                choiceDefaultGen[3] = jj_gen;
                break;
              }
            consumeToken(19);
            consumeToken(21);
            switch ((this.nextKind == -1)
                    ? peekKind() : this.nextKind) {
              // After 19 and 21, either a quoted pattern follows, or the pair 20 21 leaves pattern
              // null. Either way the optional 20 21 title check below still runs.
              case 8:
                pattern = parseQuotedString();
                break;
              case 20:
                consumeToken(20);
                consumeToken(21);
                pattern = null;
                break;
              default:
                choiceDefaultGen[22] = jj_gen;
                // No token has kind -1, so this call always fails. It throws with the expected
                // kinds taken from every choice point stamped since the last match, including
                // point 22 just stamped.
                consumeToken(-1);
                throw new ParseException();
              }
            switch ((this.nextKind == -1)
                    ? peekKind() : this.nextKind) {
              case 20:
                consumeToken(20);
                consumeToken(21);
                title = parseQuotedString();
                break;
              default:
                choiceDefaultGen[4] = jj_gen;
                break;
              }
            // fileRule stays true unless kind 27 is followed by 29.
            switch ((this.nextKind == -1)
                    ? peekKind() : this.nextKind) {
              case 27:
                consumeToken(27);
                switch ((this.nextKind == -1)
                        ? peekKind() : this.nextKind) {
                  case 28:
                    consumeToken(28);
                    fileRule = true;
                    break;
                  case 29:
                    consumeToken(29);
                    fileRule = false;
                    break;
                  default:
                    choiceDefaultGen[23] = jj_gen;
                    consumeToken(-1);
                    throw new ParseException();
                  }
                break;
              default:
                choiceDefaultGen[5] = jj_gen;
                break;
              }
            break;
          }
          case 37:
          {
            // The group clause 37 38 13 and a name wraps the condition in a GroupExpression with
            // one child. On this path pattern and title stay null and fileRule stays true.
            consumeToken(37);
            consumeToken(38);
            consumeToken(13);
            final String groupName = parseName();
            final GroupExpression group
                = new GroupExpression(null, null, groupName);
            group.children = new Vector(1);
            group.children.add(fileRuleExpr);
            fileRuleExpr = group;
            break;
          }
          default:
            choiceDefaultGen[6] = jj_gen;
            consumeToken(-1);
            throw new ParseException();
          }
        consumeToken(15);
        // These assignments target the outermost construct: the group, the NotExpression or the
        // bare condition.
        fileRuleExpr.name = ruleName;
        fileRuleExpr.logicalType = pattern;
        fileRuleExpr.contentType = title;
        fileRuleExpr.fileRule = fileRule;
        if (hasCount) {
          fileRuleExpr.archiveLevel = count == null ? 0 : count.intValue();
        }
        fileRules.add(fileRuleExpr);
      } else {
        break;
      }
    }
    consumeToken(15);
    // The child profiles here are the ones built by the recursive calls in the first loop.
    return new Profile(name, parent, childProfiles, fileRules);
  }

  // Operands joined by token kind 46 ("or"); a single operand is returned as is.
  private ProfileConstruct parseOr()
                                       throws ParseException {
    ProfileConstruct or = null;
    final Vector vec = new Vector();

    final ProfileConstruct first = parseAnd();
    // lookaheadOr checks, without consuming, that kind 46 is followed by a token that can start a
    // unit. The recursive parseOr takes the rest of the chain, so the body runs at most once: a 46
    // b 46 c gives OrMatcher(a, OrMatcher(b, c)).
    while (lookaheadOr(2)) {
      consumeToken(46);
      or = parseOr();
      vec.add(or);
    }
    // If no kind 46 followed, the first operand is returned without a wrapper.
    if (or == null) {
      return first;
    }
    vec.add(0, first);
    return new OrMatcher(null, vec);
  }

  // Units joined by token kind 45 ("and"); a single unit is returned as is.
  private ProfileConstruct parseAnd()
                                throws ParseException {
    ProfileConstruct and = null;
    final Vector vec = new Vector();

    final ProfileConstruct first = parseUnit();

    // As in parseOr, the recursive call takes every following operand, so the body runs at most
    // once. a 46 b 45 c parses as OrMatcher(a, AndMatcher(b, c)).
    while (lookaheadAnd(2)) {
      consumeToken(45);
      // The right side is parsed as an "or" expression, so x 45 y 46 z gives AndMatcher(x,
      // OrMatcher(y, z)).
      and = parseOr();
      vec.add(and);
    }
    if (and == null) {
      return first;
    }
    vec.add(0, first);
    return new AndMatcher(null, vec);
  }

  /**
   * Chooses by the next kind. 18 is a named rule reference, 23 an atom, 30 a base-name group, 36
   * an existence or descendant test, and 47 a negated unit. Any other kind fails with choice point
   * 8's expected kinds.
   */
  private ProfileConstruct parseUnit()
                      throws ParseException {
    switch (nextKind == -1 ? peekKind() : nextKind) {
    case 18:
    {
      consumeToken(18);
      final String ruleName = parseName();
      return new NamedExpression(null, ruleName);
    }
    case 23:
      return parseAtom();
    case 30:
    {
      boolean groupByBaseName;
      final Vector matchers;
      ProfileConstruct matcher;
      boolean enabled;

      matchers = new Vector();
      enabled = true;
      groupByBaseName = true;

      consumeToken(30);
      switch ((nextKind == -1) ? peekKind() : nextKind) {
      // groupByBaseName stays true unless kind 31 follows kind 30.
      case 31:
        consumeToken(31);
        groupByBaseName = false;
        break;
      default:
        choiceDefaultGen[16] = jj_gen;
        break;

        }
      consumeToken(14);
      // A group needs at least one atom. Each later atom starts with 23, or with 32 to mark that
      // atom disabled.
      matchers.add(parseAtom());

      while(true) {
        final int kind
            = (nextKind == -1) ? peekKind() : nextKind;

        switch (kind) {
        case 23:
        case 32:
          break;
        default:
          choiceDefaultGen[17] = jj_gen;
          break;

          }
        // The loop ends at the first kind that is neither 23 nor 32. That kind must then be 15.
        if (kind != 23 && kind != 32) {
          break;
        }
        switch ((nextKind == -1) ? peekKind() : nextKind) {
          case 32:
            consumeToken(32);
            enabled = false;
            break;
          default:
            choiceDefaultGen[18] = jj_gen;
            break;

          }
        matcher = parseAtom();
        // Only an atom preceded by kind 32 gets enabled false. The flag resets for the next atom,
        // and the first atom is never marked.
        matcher.enabled = enabled;
        matchers.add(matcher);
        enabled = true;
      }
      consumeToken(15);
      return new BaseNameGroupMatcher(null, matchers, groupByBaseName);
    }
    case 36:
    {
      // type starts at 3 and becomes 1 after kind 23 or 2 after kind 36. Both prefixes are
      // optional before the quoted name.
      int type = 3;
      final DirectoryConstruct matcher;
      consumeToken(36);
      consumeToken(39);
      switch ((nextKind == -1) ? peekKind() : nextKind) {
      case 8:
      case 23:
      case 36:
      {
        switch ((nextKind == -1) ? peekKind() : nextKind) {
        case 23:
        case 36:
          switch ((nextKind == -1) ? peekKind() : nextKind) {
          case 23:
            consumeToken(23);
            type = 1;
            break;
          case 36:
            consumeToken(36);
            type = 2;
            break;
          default:
            choiceDefaultGen[19] = jj_gen;
            consumeToken(-1);
            throw new ParseException();
          }
          break;
        default:
          choiceDefaultGen[20] = jj_gen;
          break;

          }
        final String artifactName = parseQuotedString();
        matcher = new ExistsMatcher(null, type, artifactName);
        break;
      }
      // Kind 18 and a name build a DescendantMatcher around a NamedExpression for that name,
      // instead of an existence test.
      case 18:
      {
        consumeToken(18);
        final String descDirName = parseName();
        matcher = new DescendantMatcher(null,
                new NamedExpression(null, descDirName));
        break;
      }
      default:
        choiceDefaultGen[21] = jj_gen;
        consumeToken(-1);
        throw new ParseException();
      }
      return matcher;
    }
    case 47:
    {
      final ProfileConstruct operand;
      consumeToken(47);
      // The operand is a single unit, not an or-expression, so kinds 45 and 46 cannot appear
      // directly between 16 and 17.
      consumeToken(16);
      operand = parseUnit();
      consumeToken(17);
      return new NotExpression(operand);
    }
    default:
      choiceDefaultGen[8] = jj_gen;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  /**
   * Every atom starts with kind 23. Then 24 gives an extension match, 25 a name match, 35 a file
   * or directory test, and 39 a content match.
   */
  private ProfileConstruct parseAtom()
                       throws ParseException {
    final ProfileConstruct result;
    consumeToken(23);
    switch (nextKind == -1 ? peekKind() : nextKind) {
    case 24:
    {
      consumeToken(24);
      final String artifactPattern = parseQuotedString();
      result = new ExtensionMatcher(null, artifactPattern);
      break;
    }
    case 25:
    {
      boolean ignoreCase = false;
      boolean regex = false;
      consumeToken(25);
      switch (nextKind == -1 ? peekKind() : nextKind) {
      case 26:
        consumeToken(26);
        regex = true;
        break;
      default:
        choiceDefaultGen[10] = jj_gen;
        break;

      }
      switch (nextKind == -1 ? peekKind() : nextKind) {
      case 33:
        consumeToken(33);
        consumeToken(34);
        ignoreCase = true;
        break;
      default:
        choiceDefaultGen[11] = jj_gen;
        break;

      }
      final String artifactPattern = parseQuotedString();
      // Kind 26 selects RegexNameMatcher over NameMatcher. Kinds 33 and 34 set ignoreCase on
      // either one.
      if (regex) {
        final RegexNameMatcher rm = new RegexNameMatcher(
            null, 3, artifactPattern);
        rm.ignoreCase = ignoreCase;
        result = rm;
      } else {
        final NameMatcher rm = new NameMatcher(
            null, 3, artifactPattern);
        rm.ignoreCase = ignoreCase;
        result = rm;
      }
      break;
    }
    case 35:
    {
      consumeToken(35);
      switch ((nextKind == -1) ? peekKind() : nextKind) {
      case 23:
        consumeToken(23);
        result = new IsFile(null);
        break;
      case 36:
        consumeToken(36);
        result = new IsDirectory(null);
        break;
      default:
        choiceDefaultGen[15] = jj_gen;
        consumeToken(-1);
        throw new ParseException();
      }
      break;
    }
    case 39:
    {
      String content = null;
      byte[] hashBytes = null;
      // Without a length clause the range is 0 to Long.MAX_VALUE.
      Number minLength = 0;
      Number maxLength = Long.MAX_VALUE;
      consumeToken(39);
      // Kind 48 gives a quoted content string, and kind 49 gives a hex token. Exactly one of
      // content and hashBytes ends up non-null.
      switch (nextKind == -1 ? peekKind() : nextKind) {
      case 48:
        consumeToken(48);
        content = parseQuotedString();
        break;
      case 49:
      {
        consumeToken(49);
        final Token hexToken = consumeToken(53);
        String hashHex = hexToken.image;
        // An odd-length hex token throws AssertionError rather than ParseException, so
        // parseReader's catch does not turn it into ExSyntaxError.
        if (hashHex.length() % 2 != 0) {
          throw new AssertionError(
              "Hex string should have even number of digits. Found: "
              + hashHex);
        }
        // Lowercasing first means hexDigitValue only has to handle 'a' to 'f'. For example, 0aFF
        // becomes 0aff, which yields the bytes 0x0a and 0xff, and 0xff is stored as -1.
        hashHex = hashHex.toLowerCase();
        final byte[] bytes = new byte[hashHex.length() / 2];
        int location = 0;
        // Each pair of characters becomes one byte, with the high nibble first. The array length
        // is half the string length.
        for (int i = 0; i < hashHex.length(); i += 2) {
          final char mostSignificantNibble = hashHex.charAt(i);
          final char leastSignificantNibble = hashHex.charAt(i + 1);
          bytes[location++] = (byte) ((hexDigitValue(mostSignificantNibble) << 4)
              | hexDigitValue(leastSignificantNibble));
        }
        hashBytes = bytes;
        break;
      }
      default:
        choiceDefaultGen[12] = jj_gen;
        consumeToken(-1);
        throw new ParseException();
      }
      switch (nextKind == -1 ? peekKind() : nextKind) {
      case 50:
      case 51:
        switch (nextKind == -1 ? peekKind() : nextKind) {
        case 50:
          consumeToken(50);
          minLength = parseNumber();
          // Kind 50 takes a single number, which becomes minLength, and sets maxLength to -1.
          maxLength = -1;
          break;
        case 51:
          consumeToken(51);
          minLength = parseNumber();
          // Inside an atom, kind 45 is consumed directly as the range separator. For example, 51
          // 10 45 20 gives minLength 10 and maxLength 20.
          consumeToken(45);
          maxLength = parseNumber();
          break;
        default:
          choiceDefaultGen[13] = jj_gen;
          consumeToken(-1);
          throw new ParseException();
        }
        break;
      default:
        choiceDefaultGen[14] = jj_gen;
        break;

      }
      // The string constructor is used when content was given. Otherwise the hash-byte constructor
      // is used.
      result = content == null
          ? new ContentMatcher(null, hashBytes,
                                        minLength.longValue(), maxLength.longValue())
          : new ContentMatcher(null, content,
                                        minLength.longValue(), maxLength.longValue());
      break;
    }
    default:
      choiceDefaultGen[9] = jj_gen;
      consumeToken(-1);
      throw new ParseException();
    }
    return result;
  }

  private String parseName()
                    throws ParseException {
    // A name is the image of a single kind 52 token.
    return consumeToken(52).image;
  }

  private String parseQuotedString()
                             throws ParseException {
    final Token sq = consumeToken(8);
    try {
        // Drops the first and last characters of the kind 8 image, so "abc" with its quotes yields
        // abc, then unescapes the rest. Any Throwable from this step becomes a ParseException with
        // the same message.
        return SingleFileSource.unescape(
        sq.image.substring(1, sq.image.length() - 1), '"');
      } catch(Throwable th) {
        throw new ParseException(th.getMessage());
    }
  }

  private Number parseNumber()
                      throws ParseException {
    final Token nt = consumeToken(9);
    // An image that Long.parseLong rejects throws NumberFormatException, which is not a
    // ParseException and so leaves parseReader unconverted.
    return new Long(Long.parseLong(nt.image));
  }
  /**
   * token starts as a blank Token ahead of the input, and parsing always reads token.next. Setting
   * each choiceDefaultGen entry to -1 keeps every stamp from matching generation 0.
   */
  private ProfileCompiler(Reader reader) {
    charStream = new CharStream(reader, 1, 1);
    tokenManager = new PatternTokenManager(charStream);
    token = new Token();
    nextKind = -1;
    jj_gen = 0;
    for (int i = 0; i < 24; i++) {
      choiceDefaultGen[i] = -1;
    }
    for (int i = 0; i < lookaheadRecords.length; i++) {
      lookaheadRecords[i] = new LookaheadRecord();
    }
  }

  /**
   * Resets the same token, generation, stamp and lookahead state as the constructor. It reuses the
   * existing CharStream and token manager, pointed at the new reader.
   */
  private static void ReInit(ProfileCompiler compiler, Reader reader) {
    compiler.charStream.reInit(reader, 1, 1, 4096);
    compiler.tokenManager.reInit(compiler.charStream);
    compiler.token = new Token();
    compiler.nextKind = -1;
    compiler.jj_gen = 0;
    for (int i = 0; i < 24; i++) { compiler.choiceDefaultGen[i] = -1; }
    for (int i = 0; i < compiler.lookaheadRecords.length; i++) {
      compiler.lookaheadRecords[i] = new LookaheadRecord();
    }
  }

  /**
   * Consume the specified kind of token. If the next token is the expected kind,
   * return the Token; otherwise throw ParseException.
   */
  private final Token consumeToken(final int expectedKind)
                            throws ParseException {
    // Reuses a token already fetched by peekKind or a lookahead scan. Only at the end of the chain
    // does it read a new one.
    Token previousToken = this.token;
    if (previousToken.next != null) {
      this.token = this.token.next;
    } else {
      this.token = this.token.next = tokenManager.getNextToken();
    }
    // Clears the peek cache, because the peeked token was either just consumed or is now one step
    // further ahead.
    nextKind = -1;
    // A match starts a new generation, which makes every choiceDefaultGen entry and lookahead record from the
    // previous one stale.
    if (this.token.kind == expectedKind) {
      jj_gen++;
      // After every 101st match, lookahead records whose generation has passed drop their token
      // reference, so they stop holding the chain.
      if (++matchesSinceCleanup > 100) {
        matchesSinceCleanup = 0;
        for (int i = 0; i < lookaheadRecords.length; i++) {
          LookaheadRecord record = lookaheadRecords[i];
          while (record != null) {
            if (jj_gen > record.liveUntil) {
              record.token = null;
            }
            record = record.next;
          }
        }
      }
    return this.token;
    }
    // On a mismatch the position is restored, so the failed token stays unconsumed and becomes
    // exc.currentToken.next.
    this.token = previousToken;
    jj_kind = expectedKind;
    expectedSequences.removeAllElements();
    // Collects single-kind expectations: the kind asked for here, if 0 or above, plus the mask
    // kinds of every choice point stamped in the current generation.
    final boolean[] la1tokens = new boolean[55];
    for (int i = 0; i < 55; i++) {
      la1tokens[i] = false;
    }
    if (jj_kind >= 0) {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 24; i++) {
      if (choiceDefaultGen[i] == jj_gen) {
        // Bit j of jj_la1_0 adds kind j, and bit j of jj_la1_1 adds kind 32 + j.
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1 << j)) != 0) {
            la1tokens[j] = true;
          }
          if ((jj_la1_1[i] & (1 << j)) != 0) {
            la1tokens[32 + j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 55; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        expectedSequences.addElement(jj_expentry);
      }
    }
    jj_endpos = 0;
    // Replays the live lookaheads in logging mode to add multi-token sequences. The final
    // jj_add_error_token(0, 0) flushes any sequence still pending.
    runLookaheads();
    jj_add_error_token(0, 0);
    final int[][] exptokseq = new int[expectedSequences.size()][];
    for (int i = 0; i < expectedSequences.size(); i++) {
      exptokseq[i] = (int[]) expectedSequences.elementAt(i);
    }
    throw new ParseException(this.token, exptokseq, tokenImage);
  }

  /**
   * Thrown to unwind a lookahead scan as soon as enough tokens have matched. A single instance is
   * kept and reused for every throw.
   */
  private static final class LookaheadSuccess extends Error {}

  /** Lookahead success exception. */
  private final LookaheadSuccess lookaheadSuccess
      = new LookaheadSuccess();

  /**
   * Returns true when the scanned token does not have the given kind, so true means the scan
   * failed and false means it matched. Callers chain the checks on that convention.
   */
  private final boolean matchKind(int kind) {
    // When scanning at the frontier, the remaining count drops by one and the chain is extended
    // from the token manager if needed. Behind the frontier it just steps forward.
    if (scanToken == lastScanToken) {
      lookaheadCount--;
      if (scanToken.next == null) {
        scanToken = scanToken.next = tokenManager.getNextToken();
        lastScanToken = scanToken;
      } else {
        lastScanToken = scanToken = scanToken.next;
      }
    } else {
      scanToken = scanToken.next;
    }
    // While runLookaheads replays a scan, each tried kind is logged at its distance from the
    // current token, building the sequences reported in errors.
    if (inLookahead) {
      int tokensFound = 0;
      Token expectToken = token;
      while (expectToken != null && expectToken != scanToken) {
        ++tokensFound;
        expectToken = expectToken.next;
      }
      if (expectToken != null) {
        jj_add_error_token(kind, tokensFound);
      }
    }
    if (scanToken.kind != kind) {
      return true;
    }
    // A match on the last token of the window, once the count has reached 0, throws
    // LookaheadSuccess and ends the whole scan at once.
    if (lookaheadCount == 0 && scanToken == lastScanToken) {
      throw lookaheadSuccess;
    }
    return false;
  }

  /**
   * Peeks without consuming: fetches the next token into the chain if needed and caches its kind
   * in nextKind.
   */
  private final int peekKind() {
    // Stores token.next in nextToken. If the chain ends at token, a new token is fetched and
    // linked there first.
    if ((nextToken = token.next) == null) {
      return nextKind = (token.next = tokenManager.getNextToken()).kind;
    } else {
      return nextKind = nextToken.kind;
    }
  }

  /**
   * Holds the int arrays of token kinds reported as expected. It is cleared at the start of each
   * failed consumeToken.
   */
  private Vector expectedSequences = new Vector();
  private int[] jj_expentry;
  private int jj_kind = -1;
  /**
   * Records the kinds of the lookahead path being built, indexed by distance minus one. jj_endpos
   * is its current length.
   */
  private int[] jj_lasttokens = new int[100];
  private int jj_endpos;

  /**
   * A call with pos equal to jj_endpos + 1 extends the current path. Any other pos flushes the
   * path as one expected sequence, unless an equal sequence is already listed, then restarts the
   * path at pos. For example, 46 at 1 and 23 at 2 build {46, 23}.
   */
  private void jj_add_error_token(int kind, int pos) {
    if (pos >= 100) {
      return;
    }
    if (pos == jj_endpos + 1) {
      jj_lasttokens[jj_endpos++] = kind;
    } else if (jj_endpos != 0) {
      jj_expentry = new int[jj_endpos];
      for (int i = 0; i < jj_endpos; i++) {
        jj_expentry[i] = jj_lasttokens[i];
      }
      Enumeration enumeration = expectedSequences.elements();
      boolean exists = false;
      while (enumeration.hasMoreElements()) {
        int[] oldentry = (int[]) (enumeration.nextElement());
        if (oldentry.length == jj_expentry.length) {
          exists = true;
          for (int i = 0; i < jj_expentry.length; i++) {
            if (oldentry[i] != jj_expentry[i]) {
              exists = false;
              break;
            }
          }
          if (exists) {
            break;
          }
        }
      }
      if (!exists) {
        expectedSequences.addElement(jj_expentry);
      }
      if (pos != 0) {
        jj_lasttokens[(jj_endpos = pos) - 1] = kind;
      }
    }
  }

  /**
   * Replays each record still live, meaning liveUntil is above jj_gen, from its saved token. Index
   * 0 uses the or scan and index 1 the and scan.
   */
  private final void runLookaheads() {
    inLookahead = true;
    for (int i = 0; i < 2; i++) {
      try {
        // The catch sits outside the do loop, so a replay that ends in success skips any remaining
        // records of that index.
        LookaheadRecord record = lookaheadRecords[i];
        do {
          if (record.liveUntil > jj_gen) {
            lookaheadCount = record.amount;
            lastScanToken = scanToken = record.token;
            switch (i) {
            case 0:
              {
                lookaheadOrTail();
                break;
              }
            case 1:
              {
                lookaheadAndTail();
                break;
              }
            default:
              break;
            }
          }
        } while ((record = record.next) != null);
      } catch(LookaheadSuccess ignored) {
      }
    }
    inLookahead = false;
  }

  /**
   * Reuses the first entry that is no longer live, or appends a new one at the end of the chain.
   */
  private final void recordLookahead(int index, int amount) {
    // Reuses the first expired entry (liveUntil not above jj_gen) or appends a new one, so the chain
    // grows only with live lookaheads.
    LookaheadRecord record = lookaheadRecords[index];
    while (record.liveUntil > jj_gen) {
      if (record.next == null) {
        record = record.next = new LookaheadRecord();
        break;
      }
      record = record.next;
    }
    // With amount 2, a scan that fails on its first token leaves lookaheadCount 1, so liveUntil is
    // jj_gen + 1 and the record expires at the next match. A full two-token scan leaves 0 and
    // survives one match more.
    record.liveUntil = jj_gen + amount - lookaheadCount;
    record.token = token;
    record.amount = amount;
  }

    /**
     * Returns true when kind 46 and then a token that can start a unit follow the current token.
     * The scan window is always two tokens, and the finally block records it for error reporting.
     */
    private final boolean lookaheadOr(int amount) {
        lookaheadCount = 2;
        lastScanToken = scanToken = token;
        try {
            return !lookaheadOrTail();
        } catch(LookaheadSuccess ls) {
            return true;
        } finally {
            recordLookahead(0, 2);
        }
    }

    /**
     * Same as lookaheadOr, but the scan looks for kind 45 and uses record index 1.
     */
    private final boolean lookaheadAnd(int amount) {
        lookaheadCount = 2;
        lastScanToken = scanToken = token;
        try {
            return !lookaheadAndTail();
        } catch(LookaheadSuccess ls) {
            return true;
        } finally {
            recordLookahead(1, 2);
        }
    }

    /**
     * Returns true on failure: either kind 45 is missing, or no unit-start token follows it.
     */
    private final boolean lookaheadAndTail() {
        if (matchKind(45)) {
            return true;
        }
        if (lookaheadUnit()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true on failure: either kind 46 is missing, or no unit-start token follows it.
     */
    private final boolean lookaheadOrTail() {
        if (matchKind(46)) {
            return true;
        }
        if (lookaheadUnit()) {
            return true;
        }
        return false;
    }

    // Fails only when none of the tokens that can start a unit follows.
    private final boolean lookaheadUnit() {
        // The local token is the saved scan position, not the parser field of the same name. Each
        // failed try rewinds to it, so all five kinds are tested against the same token.
        Token token = scanToken;
        if (matchKind(23)) {
            scanToken = token;
            if (matchKind(30)) {
                scanToken = token;
                if (matchKind(18)) {
                    scanToken = token;
                    if (matchKind(36)) {
                        scanToken = token;
                        if (matchKind(47)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Counts successful consumeToken matches since the last reset. Choice stamps and lookahead
     * lifetimes are compared against it.
     */
    private int jj_gen;
    /** Generation at which each choice point last took its default branch. */
    private final int[] choiceDefaultGen = new int[24];
    /** Expected-token bit masks per choice point, token kinds 0 to 31. */
    private static int[] jj_la1_0 = {
        0x2000,
        0x40000,
        0x0,
        0x0,
        0x100000,
        0x8000000,
        0x80000,
        0x0,
        0x40840000,
        0x3000000,
        0x4000000,
        0x0,
        0x0,
        0x0,
        0x0,
        0x800000,
        0x80000000,
        0x800000,
        0x0,
        0x800000,
        0x800000,
        0x840100,
        0x100100,
        0x30000000,
    };
    /** Expected-token bit masks per choice point, token kinds 32 to 63. */
    private static int[] jj_la1_1 = {
        0x0,
        0x0,
        0x1000,
        0x200,
        0x0,
        0x0,
        0x220,
        0x8000,
        0x8010,
        0x88,
        0x0,
        0x2,
        0x30000,
        0xc0000,
        0xc0000,
        0x10,
        0x0,
        0x1,
        0x1,
        0x10,
        0x10,
        0x10,
        0x0,
        0x0,
    };
    /**
     * Heads of two record chains: index 0 for the or lookahead and index 1 for the and lookahead.
     */
    private final LookaheadRecord[] lookaheadRecords = new LookaheadRecord[2];
    /**
     * True only while runLookaheads is replaying scans. matchKind logs tried kinds only in that
     * mode.
     */
    private boolean inLookahead = false;
    /**
     * Counts matches up to the next cleanup of expired lookahead records.
     */
    private int matchesSinceCleanup = 0;
}
