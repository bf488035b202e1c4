package archive;

import arc.file.matching.parser.TokenMgrError;

import java.io.IOException;

/**
 * Every helper reads and writes the same instance fields, so calls for one token must not
 * interleave with another scan; reInit points an instance at a new stream and resets lexState,
 * matchedPos and the round stamps.
 */
public final class PatternTokenManager implements TokenConstants {
   // Decides which NFA state to continue in once a keyword match fails at the given position.
   private final int stopDfa(int pos, long active) {
      // The mask tests at each position run in a fixed order, so the first one that applies
      // decides. A return of 16 resumes in the identifier state, 23 (at positions 0 and 1) in the
      // state that takes both identifier and hex-digit characters, and -1 gives the NFA no start
      // state, so it accepts nothing.
      switch (pos) {
         case 0:
            if ((active & 0xe2f9409940000L) != 0L) {
               // Recording kind 52 at pos marks the characters read so far as an identifier before
               // the NFA takes over; moveNfa replaces this only if it accepts something at a later
               // position.
               this.matchedKind = 52;
               this.matchedPos = 0;
               return 23;
            }

            if ((active & 0x1d06bf6683000L) != 0L) {
               this.matchedKind = 52;
               this.matchedPos = 0;
               return 16;
            }

            return -1;
         case 1:
            if ((active & 0x4c44820000000L) != 0L) {
               // Returning 16 without touching matchedKind leaves whatever was recorded earlier in
               // place while the NFA continues in the identifier state.
               return 16;
            }

            if ((active & 0x33bb3dffc3000L) != 0L) {
               // The matchedPos guard keeps a kind already recorded at position 1, such as kind 29
               // ("no") recorded when 'n' is followed by 'o', instead of overwriting it with the
               // identifier kind.
               if (this.matchedPos != 1) {
                  this.matchedKind = 52;
                  this.matchedPos = 1;
               }

               return 16;
            }

            if ((active & 0x8000400000000L) != 0L) {
               if (this.matchedPos != 1) {
                  this.matchedKind = 52;
                  this.matchedPos = 1;
               }

               return 23;
            }

            return -1;
         case 2:
            if ((active & 0xa00010000000L) != 0L) {
               return 16;
            }

            if ((active & 0xb1bb7cffc3000L) != 0L) {
               this.matchedKind = 52;
               this.matchedPos = 2;
               return 16;
            }

            return -1;
         case 3:
            if ((active & 0x1000402a00000L) != 0L) {
               return 16;
            }

            if ((active & 0xa1bb3cd5c3000L) != 0L) {
               this.matchedKind = 52;
               this.matchedPos = 3;
               return 16;
            }

            return -1;
         case 4:
            if ((active & 0x80bb38d1c3000L) != 0L) {
               this.matchedKind = 52;
               this.matchedPos = 4;
               return 16;
            }

            if ((active & 0x2100040400000L) != 0L) {
               return 16;
            }

            return -1;
         case 5:
            if ((active & 0x12200000000L) != 0L) {
               return 16;
            }

            if ((active & 0x80a918d1c3000L) != 0L) {
               this.matchedKind = 52;
               this.matchedPos = 5;
               return 16;
            }

            return -1;
         case 6:
            if ((active & 0x808008c083000L) != 0L) {
               return 16;
            }

            if ((active & 0x29101140000L) != 0L) {
               this.matchedKind = 52;
               this.matchedPos = 6;
               return 16;
            }

            return -1;
         case 7:
            if ((active & 0x21001140000L) != 0L) {
               this.matchedKind = 52;
               this.matchedPos = 7;
               return 16;
            }

            if ((active & 0x8100000000L) != 0L) {
               return 16;
            }

            return -1;
         case 8:
            if ((active & 0x1001040000L) != 0L) {
               return 16;
            }

            if ((active & 0x20000100000L) != 0L) {
               this.matchedKind = 52;
               this.matchedPos = 8;
               return 16;
            }

            return -1;
         case 9:
            if ((active & 0x20000100000L) != 0L) {
               this.matchedKind = 52;
               this.matchedPos = 9;
               return 16;
            }

            return -1;
         case 10:
            if ((active & 0x100000L) != 0L) {
               this.matchedKind = 52;
               this.matchedPos = 10;
               return 16;
            }

            if ((active & 0x20000000000L) != 0L) {
               return 16;
            }

            return -1;
         case 11:
            if ((active & 0x100000L) != 0L) {
               this.matchedKind = 52;
               this.matchedPos = 11;
               return 16;
            }

            return -1;
         // The longest keyword path ends in matchLiteralTwelfth, which passes at most 11 here.
         default:
            return -1;
      }
   }

   /**
    * curChar already holds the character at pos + 1 that ended the keyword path, so the NFA starts
    * on it at that position; stopDfa chooses the start state and may first record an identifier
    * match.
    */
   private final int startNfa(int pos, long active) {
      return this.moveNfa(this.stopDfa(pos, active), pos + 1);
   }

   private final int recordState(int pos, int kind) {
      this.matchedKind = kind;
      this.matchedPos = pos;
      return pos + 1;
   }

   /**
    * Records a completed keyword, then reads one more character and runs the NFA from the
    * identifier state, so keyword letters followed by identifier characters become one identifier.
    * Trace "isx": kind 35 is recorded at position 1, 'x' is read, and moveNfa(16, 2) records kind
    * 52 at position 2. At end of input the keyword stands and pos + 1 characters were read.
    */
   private final int recordStateAndRead(int pos, int kind, int state) {
      this.matchedKind = kind;
      this.matchedPos = pos;

      try {
         this.curChar = this.stream.readChar();
      } catch (IOException e) {
         return pos + 1;
      }

      return this.moveNfa(16, pos + 1);
   }

   // The matchLiteral* methods walk the keyword table one character at a time;
   // each bit of the active mask stands for one literal token kind still in play.
   private final int matchLiteralStart(long active) {
      try {
         this.curChar = this.stream.readChar();
      } catch (IOException e) {
         // End of input right after the first character: stopDfa may still record that single
         // character as an identifier, and the count read is 1.
         this.stopDfa(0, active);
         return 1;
      }

      switch (this.curChar) {
         case '*':
            // '/' then '*' gives kind 5, a skipped kind whose newLexState entry moves the lexer
            // into comment state 1.
            if ((active & 32L) != 0L) {
               return this.recordState(1, 5);
            }
            break;
         case 'a':
            return this.matchLiteralSecond(active, 17284726784L);
         case 'e':
            return this.matchLiteralSecond(active, 2550867244875776L);
         case 'g':
            return this.matchLiteralSecond(active, 8589934592L);
         case 'i':
            return this.matchLiteralSecond(active, 68727865344L);
         case 'n':
            return this.matchLiteralSecond(active, 37385543880704L);
         case 'o':
            // Trace "no": bit 29 is active, so kind 29 is recorded at position 1, yet scanning
            // goes on because "not" (bit 47) is still possible. If the third character is a space,
            // startNfa keeps kind 29; if it is 'x', the NFA reaches position 2 and the token
            // becomes identifier "nox".
            if ((active & 536870912L) != 0L) {
               this.matchedKind = 29;
               this.matchedPos = 1;
            } else if ((active & 274877906944L) != 0L) {
               // Kind 38 completes here and recordStateAndRead returns at once, so this branch
               // tries no longer keyword.
               return this.recordStateAndRead(1, 38, 16);
            }

            return this.matchLiteralSecond(active, 141287379173376L);
         case 'p':
            return this.matchLiteralSecond(active, 4294967296L);
         case 'r':
            if ((active & 70368744177664L) != 0L) {
               return this.recordStateAndRead(1, 46, 16);
            }

            return this.matchLiteralSecond(active, 8797166772224L);
         case 's':
            if ((active & 34359738368L) != 0L) {
               return this.recordStateAndRead(1, 35, 16);
            }

            if ((active & 4398046511104L) != 0L) {
               return this.recordStateAndRead(1, 42, 16);
            }
            break;
         case 't':
            if ((active & 1125899906842624L) != 0L) {
               return this.recordStateAndRead(1, 50, 16);
            }
            break;
         case 'w':
            return this.matchLiteralSecond(active, 137438953472L);
         case 'x':
            return this.matchLiteralSecond(active, 1099528404992L);
         case 'y':
            return this.matchLiteralSecond(active, 562949955518464L);
      }

      // A character that fits no remaining keyword goes to the NFA at position 1, using the kinds
      // active after the first character.
      return this.startNfa(0, active);
   }

   /**
    * Entered after the second character matched; it reads the third, so a failed read returns 2.
    * Each step keeps only the kinds in both previous and mask; if none remain, previous goes to
    * startNfa at the prior position. Trace "and": 'a' comes from getNextToken, 'n' is taken in
    * matchLiteralStart, and 'd' here gives kind 45 at position 2.
    */
   private final int matchLiteralSecond(long previous, long mask) {
      long active;
      if ((active = mask & previous) == 0L) {
         // No candidate carried forward fits this character, so the NFA decides using the previous
         // position's candidates.
         return this.startNfa(0, previous);
      } else {
         try {
            this.curChar = this.stream.readChar();
         } catch (IOException e) {
            // End of input after two characters: stopDfa(1, ...) may record them as an identifier
            // before the count 2 is returned.
            this.stopDfa(1, active);
            return 2;
         }

         switch (this.curChar) {
            case 'c':
               return this.matchLiteralThird(active, 10995117326336L);
            case 'd':
               if ((active & 35184372088832L) != 0L) {
                  return this.recordStateAndRead(2, 45, 16);
               }
               break;
            case 'g':
               return this.matchLiteralThird(active, 524288L);
            case 'i':
               return this.matchLiteralThird(active, 1236950585344L);
            case 'l':
               return this.matchLiteralThird(active, 8388608L);
            case 'm':
               return this.matchLiteralThird(active, 33554432L);
            case 'n':
               return this.matchLiteralThird(active, 560627712000L);
            case 'o':
               return this.matchLiteralThird(active, 1073750016L);
            case 'p':
               return this.matchLiteralThird(active, 2097152L);
            case 'r':
               return this.matchLiteralThird(active, 68719476736L);
            case 's':
               if ((active & 268435456L) != 0L) {
                  return this.recordStateAndRead(2, 28, 16);
               }

               return this.matchLiteralThird(active, 17179869184L);
            case 't':
               if ((active & 140737488355328L) != 0L) {
                  return this.recordStateAndRead(2, 47, 16);
               }

               return this.matchLiteralThird(active, 2814754150154240L);
            case 'v':
               return this.matchLiteralThird(active, 17592186044416L);
            case 'x':
               return this.matchLiteralThird(active, 281474976710656L);
         }

         // Characters without a case, or a case whose kind is inactive, fall through to the NFA at
         // position 2 with the narrowed set.
         return this.startNfa(1, active);
      }
   }

   /**
    * Entered with three characters matched; it reads the fourth, so four-letter keywords complete
    * inside this switch.
    */
   private final int matchLiteralThird(long previous, long mask) {
      long active;
      if ((active = mask & previous) == 0L) {
         return this.startNfa(1, previous);
      } else {
         try {
            this.curChar = this.stream.readChar();
         } catch (IOException e) {
            this.stopDfa(2, active);
            return 3;
         }

         switch (this.curChar) {
            case 'a':
               return this.matchLiteralFourth(active, 2201171787776L);
            case 'c':
               return this.matchLiteralFourth(active, 4194304L);
            case 'e':
               // Each check tests one kind bit, for example 2097152 (bit 21, "type"), 8388608 (bit
               // 23, "file"), 33554432 (bit 25, "name") and 17179869184 (bit 34, "case"); their
               // first three letters differ, so the prefix already read selects which can be
               // active.
               if ((active & 2097152L) != 0L) {
                  return this.recordStateAndRead(3, 21, 16);
               }

               if ((active & 8388608L) != 0L) {
                  return this.recordStateAndRead(3, 23, 16);
               }

               if ((active & 33554432L) != 0L) {
                  return this.recordStateAndRead(3, 25, 16);
               }

               if ((active & 17179869184L) != 0L) {
                  return this.recordStateAndRead(3, 34, 16);
               }

               // When no four-letter word is active, 'e' may still continue a longer keyword
               // through the next step.
               return this.matchLiteralFourth(active, 580610875719680L);
            case 'f':
               return this.matchLiteralFourth(active, 8192L);
            case 'h':
               return this.matchLiteralFourth(active, 8796093022208L);
            case 'i':
               return this.matchLiteralFourth(active, 4295491584L);
            case 'o':
               return this.matchLiteralFourth(active, 8589934592L);
            case 's':
               return this.matchLiteralFourth(active, 1099646107648L);
            case 't':
               if ((active & 281474976710656L) != 0L) {
                  return this.recordStateAndRead(3, 48, 16);
               }

               return this.matchLiteralFourth(active, 687261880320L);
            case 'u':
               return this.matchLiteralFourth(active, 1073741824L);
            case 'w':
               return this.matchLiteralFourth(active, 2251799813685248L);
            default:
               // The default case leaves directly for the NFA at position 2.
               return this.startNfa(2, active);
         }
      }
   }

   /**
    * Reads the fifth character; "match" (kind 22), "level" (44), "group" (30) and "bytes" (49)
    * complete here.
    */
   private final int matchLiteralFourth(long previous, long mask) {
      long active;
      if ((active = mask & previous) == 0L) {
         return this.startNfa(2, previous);
      } else {
         try {
            this.curChar = this.stream.readChar();
         } catch (IOException e) {
            this.stopDfa(3, active);
            return 4;
         }

         switch (this.curChar) {
            case 'a':
               return this.matchLiteralFifth(active, 549755813888L);
            case 'c':
               return this.matchLiteralFifth(active, 206158954496L);
            case 'e':
               return this.matchLiteralFifth(active, 2251799880794112L);
            case 'h':
               if ((active & 4194304L) != 0L) {
                  return this.recordStateAndRead(4, 22, 16);
               }
               break;
            case 'i':
               return this.matchLiteralFifth(active, 8796093034496L);
            case 'l':
               if ((active & 17592186044416L) != 0L) {
                  return this.recordStateAndRead(4, 44, 16);
               }
               break;
            case 'm':
               return this.matchLiteralFifth(active, 2147483648L);
            case 'n':
               return this.matchLiteralFifth(active, 16777216L);
            case 'o':
               return this.matchLiteralFifth(active, 4294967296L);
            case 'p':
               // "group" is complete at position 4; if its bit is inactive, 'p' may still continue
               // a longer keyword such as "encapsulate".
               if ((active & 1073741824L) != 0L) {
                  return this.recordStateAndRead(4, 30, 16);
               }

               return this.matchLiteralFifth(active, 2199024304128L);
            case 'r':
               return this.matchLiteralFifth(active, 8589934592L);
            case 's':
               if ((active & 562949953421312L) != 0L) {
                  return this.recordStateAndRead(4, 49, 16);
               }
               break;
            case 't':
               return this.matchLiteralFifth(active, 1099511889920L);
            case 'u':
               return this.matchLiteralFifth(active, 134217728L);
         }

         // Characters with no case, or whose keyword bit is inactive, continue in the NFA at
         // position 3.
         return this.startNfa(3, active);
      }
   }

   /**
    * Reads the sixth character; "ignore" (33), "switch" (37) and "exists" (40) complete at
    * position 5.
    */
   private final int matchLiteralFifth(long previous, long mask) {
      long active;
      if ((active = mask & previous) == 0L) {
         return this.startNfa(3, previous);
      } else {
         try {
            this.curChar = this.stream.readChar();
         } catch (IOException e) {
            this.stopDfa(4, active);
            return 5;
         }

         switch (this.curChar) {
            case 'a':
               return this.matchLiteralSixth(active, 528384L);
            case 'e':
               if ((active & 8589934592L) != 0L) {
                  return this.recordStateAndRead(5, 33, 16);
               }

               return this.matchLiteralSixth(active, 2251801961168896L);
            case 'h':
               if ((active & 137438953472L) != 0L) {
                  return this.recordStateAndRead(5, 37, 16);
               }
               break;
            case 'i':
               return this.matchLiteralSixth(active, 549755813888L);
            case 'l':
               return this.matchLiteralSixth(active, 8192L);
            case 'm':
               return this.matchLiteralSixth(active, 134217728L);
            case 'n':
               return this.matchLiteralSixth(active, 4294967296L);
            case 'r':
               return this.matchLiteralSixth(active, 67371008L);
            case 's':
               // Kind 40 ("exists") wins when its bit is active; otherwise 's' may continue a
               // longer word, "consume" or one of the two encapsulat- words.
               if ((active & 1099511627776L) != 0L) {
                  return this.recordStateAndRead(5, 40, 16);
               }

               return this.matchLiteralSixth(active, 2199041081344L);
            case 't':
               return this.matchLiteralSixth(active, 68719476736L);
            case 'v':
               return this.matchLiteralSixth(active, 8796093022208L);
         }

         return this.startNfa(4, active);
      }
   }

   /**
    * Reads the seventh character, where seven-letter keywords such as "profile", "logical",
    * "pattern" and "between" end at position 6.
    */
   private final int matchLiteralSixth(long previous, long mask) {
      long active;
      if ((active = mask & previous) == 0L) {
         return this.startNfa(4, previous);
      } else {
         try {
            this.curChar = this.stream.readChar();
         } catch (IOException e) {
            this.stopDfa(5, active);
            return 6;
         }

         switch (this.curChar) {
            case 'a':
               return this.matchLiteralSeventh(active, 4294967296L);
            case 'd':
               if ((active & 2147483648L) != 0L) {
                  return this.recordStateAndRead(6, 31, 16);
               }
               break;
            case 'e':
               // Three words end in 'e' at this point: bit 13 (8192) for "profile", bit 27 for
               // "consume" and bit 43 for "archive"; the first active one is recorded.
               if ((active & 8192L) != 0L) {
                  return this.recordStateAndRead(6, 13, 16);
               }

               if ((active & 134217728L) != 0L) {
                  return this.recordStateAndRead(6, 27, 16);
               }

               if ((active & 8796093022208L) != 0L) {
                  return this.recordStateAndRead(6, 43, 16);
               }
               break;
            case 'i':
               return this.matchLiteralSeventh(active, 16777216L);
            case 'l':
               if ((active & 4096L) != 0L) {
                  return this.recordStateAndRead(6, 12, 16);
               }

               if ((active & 524288L) != 0L) {
                  return this.recordStateAndRead(6, 19, 16);
               }
               break;
            case 'n':
               // "pattern" (26) and "between" (51) end in 'n'; otherwise 'n' continues "contains".
               if ((active & 67108864L) != 0L) {
                  return this.recordStateAndRead(6, 26, 16);
               }

               if ((active & 2251799813685248L) != 0L) {
                  return this.recordStateAndRead(6, 51, 16);
               }

               return this.matchLiteralSeventh(active, 549755813888L);
            case 'o':
               return this.matchLiteralSeventh(active, 68719476736L);
            case 'u':
               return this.matchLiteralSeventh(active, 2199024566272L);
         }

         return this.startNfa(5, active);
      }
   }

   /**
    * Reads the eighth character; "optional" (32) and "contains" (39) complete at position 7.
    */
   private final int matchLiteralSeventh(long previous, long mask) {
      long active;
      if ((active = mask & previous) == 0L) {
         return this.startNfa(5, previous);
      } else {
         try {
            this.curChar = this.stream.readChar();
         } catch (IOException e) {
            this.stopDfa(6, active);
            return 7;
         }

         switch (this.curChar) {
            case 'c':
               return this.matchLiteralEighth(active, 262144L);
            case 'l':
               if ((active & 4294967296L) != 0L) {
                  return this.recordStateAndRead(7, 32, 16);
               }

               return this.matchLiteralEighth(active, 2199024304128L);
            case 'o':
               return this.matchLiteralEighth(active, 16777216L);
            case 'r':
               return this.matchLiteralEighth(active, 68719476736L);
            case 's':
               if ((active & 549755813888L) != 0L) {
                  return this.recordStateAndRead(7, 39, 16);
               }
         }

         return this.startNfa(6, active);
      }
   }

   /**
    * Reads the ninth character; "extension" (24), "construct" (18) and "directory" (36) complete
    * at position 8, and 'a' keeps only the encapsulat- words.
    */
   private final int matchLiteralEighth(long previous, long mask) {
      long active;
      if ((active = mask & previous) == 0L) {
         return this.startNfa(6, previous);
      } else {
         try {
            this.curChar = this.stream.readChar();
         } catch (IOException e) {
            this.stopDfa(7, active);
            return 8;
         }

         switch (this.curChar) {
            case 'a':
               return this.matchLiteralNinth(active, 2199024304128L);
            case 'n':
               if ((active & 16777216L) != 0L) {
                  return this.recordStateAndRead(8, 24, 16);
               }
               break;
            case 't':
               if ((active & 262144L) != 0L) {
                  return this.recordStateAndRead(8, 18, 16);
               }
               break;
            case 'y':
               if ((active & 68719476736L) != 0L) {
                  return this.recordStateAndRead(8, 36, 16);
               }
         }

         return this.startNfa(7, active);
      }
   }

   /**
    * The AND with 0x20000100000L keeps only bits 41 and 20, "encapsulate" and "encapsulation",
    * which both need 't' at position 9.
    */
   private final int matchLiteralNinth(long previous, long mask) {
      long active;
      if ((active = 0x20000100000L & previous) == 0L) {
         return this.startNfa(7, previous);
      } else {
         try {
            this.curChar = this.stream.readChar();
         } catch (IOException e) {
            this.stopDfa(8, active);
            return 9;
         }

         switch (this.curChar) {
            case 't':
               return this.matchLiteralTenth(active, 2199024304128L);
            default:
               return this.startNfa(8, active);
         }
      }
   }

   /**
    * On the shared prefix "encapsulat", 'e' completes kind 41 at position 10, while 'i' keeps only
    * kind 20 for the longer word.
    */
   private final int matchLiteralTenth(long previous, long mask) {
      long active;
      if ((active = 0x20000100000L & previous) == 0L) {
         return this.startNfa(8, previous);
      } else {
         try {
            this.curChar = this.stream.readChar();
         } catch (IOException e) {
            this.stopDfa(9, active);
            return 10;
         }

         switch (this.curChar) {
            case 'e':
               if ((active & 2199023255552L) != 0L) {
                  return this.recordStateAndRead(10, 41, 16);
               }
               break;
            case 'i':
               return this.matchLiteralEleventh(active, 1048576L);
         }

         return this.startNfa(9, active);
      }
   }

   /**
    * Only bit 20 survives here; "encapsulati" must be followed by 'o'.
    */
   private final int matchLiteralEleventh(long previous, long mask) {
      long active;
      if ((active = previous & 1048576L) == 0L) {
         return this.startNfa(9, previous);
      } else {
         try {
            this.curChar = this.stream.readChar();
         } catch (IOException e) {
            this.stopDfa(10, active);
            return 11;
         }

         switch (this.curChar) {
            case 'o':
               return this.matchLiteralTwelfth(active, 1048576L);
            default:
               return this.startNfa(10, active);
         }
      }
   }

   /**
    * 'n' completes kind 20 at position 12, the 13-character keyword and the longest path; any
    * other character falls back to the NFA using stopDfa(11, ...).
    */
   private final int matchLiteralTwelfth(long previous, long mask) {
      long active;
      if ((active = previous & 1048576L) == 0L) {
         return this.startNfa(10, previous);
      } else {
         try {
            this.curChar = this.stream.readChar();
         } catch (IOException e) {
            this.stopDfa(11, active);
            return 12;
         }

         switch (this.curChar) {
            case 'n':
               if ((active & 1048576L) != 0L) {
                  return this.recordStateAndRead(12, 20, 16);
               }
            default:
               return this.startNfa(11, active);
         }
      }
   }

   /**
    * Appends a state to the write half of stateSet at most once per round: stateRounds[state]
    * holds the round in which the state was last added, so comparing it with round avoids
    * duplicates without clearing an array for each character.
    */
   private final void addStateIfNew(int state) {
      if (this.stateRounds[state] != this.round) {
         this.stateSet[this.stateSetSize++] = state;
         this.stateRounds[state] = this.round;
      }
   }

   /**
    * Copies nextStates[from..to] inclusive into the write half without the duplicate check; the
    * do-while runs at least once and stops only when from equals to, so callers pass from <= to.
    */
   private final void pushStateRange(int from, int to) {
      do {
         this.stateSet[this.stateSetSize++] = nextStates[from];
      } while (from++ != to);

   }

   /**
    * Same inclusive walk, but through addStateIfNew; addStateRange(3, 6) adds states 1, 2, 9 and
    * 10, which read a string's body, its escapes and its closing quote.
    */
   private final void addStateRange(int from, int to) {
      do {
         this.addStateIfNew(nextStates[from]);
      } while (from++ != to);

   }

   /**
    * 256 bits in four words for characters at code 128 and above; words 2 and 3 are all ones,
    * words 0 and 1 all zeros.
    */
   private static long[] unicodeBits = new long[]{0L, 0L, -1L, -1L};

   // Runs the NFA for identifiers, numbers and quoted strings; returns the position reached.
   private final int moveNfa(int startState, int pos) {
      // startsAt marks the half of stateSet being read this round (0 or 23) and stateSetSize
      // writes into the other half; the first round reads only stateSet[0] and writes from index
      // 23.
      int startsAt = 0;
      this.stateSetSize = 23;
      int index = 1;
      this.stateSet[0] = startState;
      // kind keeps the smallest kind number any state accepts on the current character, so lower
      // numbers win between equal-length matches: a digit in state 0 offers both 9 and 53, and 9
      // is kept. Integer.MAX_VALUE means none.
      int kind = Integer.MAX_VALUE;

      while(true) {
         // Stamps advance once per character; when round reaches Integer.MAX_VALUE, resetRounds
         // restarts it so that no old stamp equals the current round.
         if (++this.round == Integer.MAX_VALUE) {
            this.resetRounds();
         }

         long bit;
         // Codes 0 to 63 map straight to a bit, bit = 1L << curChar; for example
         // 0x3ff000000000000L sets bits 48 to 57, the codes of '0' to '9'.
         if (this.curChar < '@') {
            bit = 1L << this.curChar;

            do {
               // States are taken from the top of the read half down to startsAt; transitions
               // write only into the other half, so the set being read never changes during the
               // round.
               switch (this.stateSet[--index]) {
                  case 0:
                     // A digit opens three paths: an integer (kind 9, states 19, 20 and 21 from
                     // nextStates[0..2]), a decimal with a fraction, and a hex run (kind 53, state
                     // 17).
                     if ((0x3ff000000000000L & bit) != 0L) {
                        if (kind > 9) {
                           kind = 9;
                        }

                        this.addStateRange(0, 2);
                     } else if (this.curChar == '"') {
                        this.addStateRange(3, 6);
                     }

                     if ((0x3ff000000000000L & bit) != 0L) {
                        if (kind > 53) {
                           kind = 53;
                        }

                        this.addStateIfNew(17);
                     }
                     break;
                  case 1:
                     // State 1 takes any code below 64 except bits 10, 13 and 34, which are line
                     // feed, carriage return and the double quote, so neither a raw line break nor
                     // the quote joins the string body.
                     if ((~0x400002400L & bit) != 0L) {
                        this.addStateRange(3, 6);
                     }
                     break;
                  case 3:
                     if (this.curChar == '"') {
                        this.addStateRange(3, 6);
                     }
                     break;
                  case 5:
                     if ((0x3ff000000000000L & bit) != 0L) {
                        this.stateSet[this.stateSetSize++] = 6;
                     }
                     break;
                  case 6:
                     if ((0x3ff000000000000L & bit) != 0L) {
                        this.stateSet[this.stateSetSize++] = 7;
                     }
                     break;
                  case 7:
                     if ((0x3ff000000000000L & bit) != 0L) {
                        this.stateSet[this.stateSetSize++] = 8;
                     }
                     break;
                  case 8:
                     if ((0x3ff000000000000L & bit) != 0L) {
                        this.addStateRange(3, 6);
                     }
                     break;
                  case 10:
                     // A closing quote gives kind 8; state 10 adds no successor, so the string
                     // ends here unless other live states go on.
                     if (this.curChar == '"' && kind > 8) {
                        kind = 8;
                     }
                     break;
                  case 11:
                     // After a backslash, an octal digit ('0' to '7', bits 48 to 55) forms an
                     // escape; nextStates[7..11] resumes the body and adds state 12 for an
                     // optional second digit.
                     if ((0xff000000000000L & bit) != 0L) {
                        this.addStateRange(7, 11);
                     }
                     break;
                  case 12:
                     if ((0xff000000000000L & bit) != 0L) {
                        this.addStateRange(3, 6);
                     }
                     break;
                  case 13:
                     // State 13 begins a three-digit octal escape whose first digit is '0' to '3'
                     // (bits 48 to 51); states 14 and 12 take the other two, as in \377.
                     if ((0xf000000000000L & bit) != 0L) {
                        this.stateSet[this.stateSetSize++] = 14;
                     }
                     break;
                  case 14:
                     if ((0xff000000000000L & bit) != 0L) {
                        this.addStateIfNew(12);
                     }
                     break;
                  case 16:
                     // Below 64, identifiers continue on the bits of 0x7ff600000000000L, which are
                     // 45, 46 and 48 to 58: '-', '.', '0' to '9' and ':'.
                     if ((0x7ff600000000000L & bit) != 0L) {
                        if (kind > 52) {
                           kind = 52;
                        }

                        this.addStateIfNew(16);
                     }
                     break;
                  case 17:
                     if ((0x3ff000000000000L & bit) != 0L) {
                        if (kind > 53) {
                           kind = 53;
                        }

                        this.addStateIfNew(17);
                     }
                     break;
                  case 18:
                     if ((0x3ff000000000000L & bit) != 0L) {
                        if (kind > 9) {
                           kind = 9;
                        }

                        this.addStateRange(0, 2);
                     }
                     break;
                  case 19:
                     if ((0x3ff000000000000L & bit) != 0L) {
                        if (kind > 9) {
                           kind = 9;
                        }

                        this.addStateIfNew(19);
                     }
                     break;
                  // States 20, 21 and 22 read a fraction. Trace "12.5": '1' and '2' record kind 9
                  // at positions 0 and 1, '.' moves state 21 to state 22 with no kind, and '5'
                  // records kind 10 at position 3.
                  case 20:
                     if ((0x3ff000000000000L & bit) != 0L) {
                        this.addStateIfNew(20);
                        this.addStateIfNew(21);
                     }
                     break;
                  case 21:
                     if (this.curChar == '.') {
                        this.addStateIfNew(22);
                     }
                     break;
                  case 22:
                     if ((0x3ff000000000000L & bit) != 0L) {
                        if (kind > 10) {
                           kind = 10;
                        }

                        this.addStateIfNew(22);
                     }
                     break;
                  case 23:
                     // State 23 combines the transitions of states 16 and 17, so the prefix may go
                     // on as an identifier or as a hex run.
                     if ((0x7ff600000000000L & bit) != 0L) {
                        if (kind > 52) {
                           kind = 52;
                        }

                        this.addStateIfNew(16);
                     }

                     if ((0x3ff000000000000L & bit) != 0L) {
                        if (kind > 53) {
                           kind = 53;
                        }

                        this.addStateIfNew(17);
                     }
               }
            } while(index != startsAt);
         } else if (this.curChar < 128) {
            // Codes 64 to 127 use their low six bits, so bit = 1L << (curChar - 64); 0x7e0000007eL
            // then covers 'A' to 'F' and 'a' to 'f'.
            bit = 1L << (this.curChar & 63);

            do {
               switch (this.stateSet[--index]) {
                  case 0:
                     // A letter, '_' or '@' starts an identifier (kind 52); a hex letter such as
                     // 'B' also starts a hex run (kind 53), and 52 is kept as the lower kind.
                     // State 16 uses the same mask without bit 0, so '@' appears only as the first
                     // character.
                     if ((0x7fffffe87ffffffL & bit) != 0L) {
                        if (kind > 52) {
                           kind = 52;
                        }

                        this.addStateIfNew(16);
                     }

                     if ((0x7e0000007eL & bit) != 0L) {
                        if (kind > 53) {
                           kind = 53;
                        }

                        this.addStateIfNew(17);
                     }
                     break;
                  case 1:
                     // Inside a string, every code from 64 to 127 except the backslash (bit 28,
                     // code 92) continues the body; the backslash is handled by states 2 and 9.
                     if ((~0x10000000L & bit) != 0L) {
                        this.addStateRange(3, 6);
                     }
                     break;
                  case 2:
                     // The backslash pushes states 3, 11 and 13 (nextStates[12..14]) to read a
                     // one-letter escape, an octal escape or a three-digit octal escape.
                     if (this.curChar == '\\') {
                        this.pushStateRange(12, 14);
                     }
                     break;
                  case 3:
                     // Bits 28, 34, 38, 46, 50 and 52 are '\', 'b', 'f', 'n', 'r' and 't', each
                     // completing a one-letter escape; below 64, state 3 takes only the double
                     // quote.
                     if ((0x14404410000000L & bit) != 0L) {
                        this.addStateRange(3, 6);
                     }
                     break;
                  case 4:
                     if (this.curChar == 'u') {
                        this.stateSet[this.stateSetSize++] = 5;
                     }
                     break;
                  case 5:
                     if ((0x7e0000007eL & bit) != 0L) {
                        this.stateSet[this.stateSetSize++] = 6;
                     }
                     break;
                  case 6:
                     if ((0x7e0000007eL & bit) != 0L) {
                        this.stateSet[this.stateSetSize++] = 7;
                     }
                     break;
                  case 7:
                     if ((0x7e0000007eL & bit) != 0L) {
                        this.stateSet[this.stateSetSize++] = 8;
                     }
                     break;
                  case 8:
                     if ((0x7e0000007eL & bit) != 0L) {
                        this.addStateRange(3, 6);
                     }
                     break;
                  case 9:
                     if (this.curChar == '\\') {
                        this.stateSet[this.stateSetSize++] = 4;
                     }
                     break;
                  case 15:
                     if ((0x7fffffe87ffffffL & bit) != 0L) {
                        if (kind > 52) {
                           kind = 52;
                        }

                        this.addStateIfNew(16);
                     }
                     break;
                  case 16:
                     if ((0x7fffffe87fffffeL & bit) != 0L) {
                        if (kind > 52) {
                           kind = 52;
                        }

                        this.addStateIfNew(16);
                     }
                     break;
                  case 17:
                     if ((0x7e0000007eL & bit) != 0L) {
                        if (kind > 53) {
                           kind = 53;
                        }

                        this.addStateIfNew(17);
                     }
                     break;
                  case 23:
                     if ((0x7fffffe87fffffeL & bit) != 0L) {
                        if (kind > 52) {
                           kind = 52;
                        }

                        this.addStateIfNew(16);
                     }

                     if ((0x7e0000007eL & bit) != 0L) {
                        if (kind > 53) {
                           kind = 53;
                        }

                        this.addStateIfNew(17);
                     }
               }
            } while(index != startsAt);
         } else {
            // word is bits 6 and 7 of the low byte, choosing one of the four unicodeBits words,
            // and bit is the low six bits; only string-body state 1 has a transition in this
            // range.
            int word = (this.curChar & 255) >> 6;
            bit = 1L << (this.curChar & 63);

            do {
               switch (this.stateSet[--index]) {
                  case 1:
                     if ((unicodeBits[word] & bit) != 0L) {
                        // Here the string-body states 1, 2, 9 and 10 are pushed without the
                        // duplicate check.
                        this.pushStateRange(3, 6);
                     }
                  default:
                     break;
               }
            } while(index != startsAt);
         }

         // A round that accepted a kind makes pos the new end of the match; rounds that accept
         // nothing keep the earlier match, which is how "12." keeps kind 9 at position 1.
         if (kind != Integer.MAX_VALUE) {
            this.matchedKind = kind;
            this.matchedPos = pos;
            kind = Integer.MAX_VALUE;
         }

         ++pos;
         // The state set is double-buffered: the two halves of stateSet swap each round.
         int stateCount = index = this.stateSetSize;
         this.stateSetSize = startsAt;
         // When a round wrote no states, stateCount equals the new startsAt and scanning stops;
         // pos has already advanced, so the return is one past the last examined position, the
         // count of characters read.
         if (stateCount == (startsAt = 23 - startsAt)) {
            return pos;
         }

         try {
            this.curChar = this.stream.readChar();
         } catch (IOException e) {
            // End of input stops the scan with the match recorded so far.
            return pos;
         }
      }
   }

   /**
    * In comment state 1, '*' reads one more character; '/' completes kind 6 at position 1, which
    * is skipped and returns the lexer to state 0. Otherwise 2 is returned with no kind, and
    * getNextToken turns the '*' alone into kind 7 and backs up one character.
    */
   private final int matchCommentStart(long active) {
      try {
         this.curChar = this.stream.readChar();
      } catch (IOException e) {
         return 1;
      }

      switch (this.curChar) {
         case '/':
            if ((active & 64L) != 0L) {
               return this.recordState(1, 6);
            }
         default:
            return 2;
      }
   }

   /**
    * Flattened successor lists addressed by the range calls in moveNfa: indices 0..2 are the
    * number states 19, 20 and 21, 3..6 the string-body states, 7..11 the octal continuation, and
    * 12..14 the escape starts.
    */
   private static int[] nextStates = {19, 20, 21, 1, 2, 9, 10, 1, 2, 12, 9, 10, 3, 11, 13};
   /**
    * Indexed by token kind: 55 entries, kinds 0 to 54.
    */
   private static String[] literalImages = {"", null, null, null, null, null, null, null, null, null, null, null, "initial",
           "profile", "{", "}", "(", ")", "construct", "logical", "encapsulation", "type", "match", "file",
           "extension", "name", "pattern", "consume", "yes", "no", "group", "unnamed", "optional", "ignore", "case",
           "is", "directory", "switch", "to", "contains", "exists", "encapsulate", "as", "archive", "level", "and",
           "or", "not", "text", "bytes", "at", "between", null, null, null};
   /**
    * Lexical state to enter after each kind, or -1 to stay: kind 5 moves to state 1 and kind 6
    * back to 0, and every other entry is -1.
    */
   private static int[] newLexState;
   /**
    * Bit k set means kind k is returned as a token; kind >> 6 picks the word, so one word covers
    * kinds 0 to 63. The value leaves kinds 1 to 7 and 11 clear.
    */
   private static long[] tokenKinds;
   private static long[] skipKinds;
   private CharStream stream;
   /**
    * For each of the 23 NFA states, the round in which it was last added.
    */
   private final int[] stateRounds;
   /**
    * Two halves of 23 entries; one is read and the other written in each round of moveNfa.
    */
   private final int[] stateSet;
   private StringBuffer image;
   /**
    * Grows by each accumulated match length in getNextToken and is cleared at each token start.
    */
   private int imageLength;
   private char curChar;
   private int lexState;
   private int defaultLexState;
   private int stateSetSize;
   private int round;
   /**
    * Position of the last character of the best match, counting from 0 at the token start; -1
    * while nothing has matched.
    */
   private int matchedPos;
   /**
    * Kind of the best match; Integer.MAX_VALUE while none is recorded.
    */
   private int matchedKind;

   static {
      newLexState = new int[]{-1, -1, -1, -1, -1, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
              -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
              -1, -1, -1, -1, -1};
      tokenKinds = new long[]{36028797018961665L};
      skipKinds = new long[]{126L};
   }

   /**
    * Sizes the stamp array to the 23 NFA states and stateSet to twice that, and starts in lexical
    * state 0.
    */
   public PatternTokenManager(CharStream stream) {
      this.stateRounds = new int[23];
      this.stateSet = new int[46];
      this.lexState = 0;
      this.defaultLexState = 0;
      this.stream = stream;
   }

   /**
    * Prepares for a new stream: clears the match position and state-set size, returns to lexical
    * state 0 and restarts round stamps; getNextToken sets matchedKind and image before using them.
    */
   public final void reInit(CharStream stream) {
      this.stateSetSize = 0;
      this.matchedPos = 0;
      this.lexState = 0;
      this.stream = stream;
      this.resetRounds();
   }

   private final void resetRounds() {
      // round starts one above Integer.MIN_VALUE and every stamp is set to Integer.MIN_VALUE, so
      // after the reset no state looks as if it was already added.
      this.round = -2147483647;
      int i = 23;

      while(i-- > 0) {
         this.stateRounds[i] = Integer.MIN_VALUE;
      }

   }

   /**
    * Copies matchedKind into a new Token and takes its start line and column from the stream.
    */
   private Token buildToken() {
      Token token;
      (token = new Token()).kind = this.matchedKind;
      // A negative matchedPos gives an empty image.
      if (this.matchedPos < 0) {
         token.image = "";
         token.beginLine = this.stream.getBeginLine();
         token.beginColumn = this.stream.getBeginColumn();
      } else {
         String literal;
         // Kinds with a fixed spelling take it from literalImages. Null entries, such as 8–10, 52
         // and 53, take the text read from the stream.
         token.image = (literal = literalImages[this.matchedKind]) == null ? this.stream.getImage() : literal;
         token.beginLine = this.stream.getBeginLine();
         token.beginColumn = this.stream.getBeginColumn();
         this.stream.getEndLine();
         this.stream.getEndColumn();
      }

      return token;
   }

   /**
    * Each outer pass starts one token; each inner pass finds one match and then returns a token,
    * goes back to the outer loop after a skipped match, or keeps going after an accumulated match.
    * A failed read in the accumulating branch ends in TokenMgrError.
    */
   public final Token getNextToken() {
      int length = 0;

      nextToken:
      while(true) {
         try {
            this.curChar = this.stream.beginToken();
         } catch (IOException e) {
            // End of input before a token starts gives kind 0. literalImages has an entry for kind
            // 0, so its image is never taken from the stream.
            this.matchedKind = 0;
            return this.buildToken();
         }

         this.image = null;
         this.imageLength = 0;

         while(true) {
            switch (this.lexState) {
               case 0:
                  try {
                     this.stream.backup(0);

                     // Skip whitespace: tab, line feed, carriage return and space.
                     while(this.curChar <= 32 && (4294977024L & 1L << this.curChar) != 0L) {
                        this.curChar = this.stream.beginToken();
                     }
                  } catch (IOException e) {
                     // A failed read while skipping whitespace restarts at beginToken, which then
                     // reports end of input as kind 0.
                     continue nextToken;
                  }

                  // Defaults before matching: position -1 marks that nothing has matched yet, and
                  // any match below overwrites both fields.
                  this.matchedKind = 53;
                  this.matchedPos = -1;
                  switch (this.curChar) {
                     case '(':
                        // Brackets have no longer alternative, so they are recorded directly and
                        // length becomes 1.
                        length = this.recordState(0, 16);
                        break;
                     case ')':
                        length = this.recordState(0, 17);
                        break;
                     case '/':
                        length = this.matchLiteralStart(32L);
                        break;
                     case 'a':
                        length = this.matchLiteralStart(1174278418464768L);
                        break;
                     case 'b':
                        length = this.matchLiteralStart(2814749767106560L);
                        break;
                     case 'c':
                        length = this.matchLiteralStart(567070162944L);
                        break;
                     case 'd':
                        length = this.matchLiteralStart(68719476736L);
                        break;
                     case 'e':
                        length = this.matchLiteralStart(3298552709120L);
                        break;
                     case 'f':
                        length = this.matchLiteralStart(8388608L);
                        break;
                     case 'g':
                        length = this.matchLiteralStart(1073741824L);
                        break;
                     case 'i':
                        length = this.matchLiteralStart(42949677056L);
                        break;
                     case 'l':
                        length = this.matchLiteralStart(17592186568704L);
                        break;
                     case 'm':
                        length = this.matchLiteralStart(4194304L);
                        break;
                     case 'n':
                        // For 'n' the mask 140738058780672 holds bits 25, 29 and 47, the kinds of
                        // "name", "no" and "not".
                        length = this.matchLiteralStart(140738058780672L);
                        break;
                     case 'o':
                        length = this.matchLiteralStart(70373039144960L);
                        break;
                     case 'p':
                        length = this.matchLiteralStart(67117056L);
                        break;
                     case 's':
                        length = this.matchLiteralStart(137438953472L);
                        break;
                     case 't':
                        length = this.matchLiteralStart(281749856714752L);
                        break;
                     case 'u':
                        length = this.matchLiteralStart(2147483648L);
                        break;
                     case 'y':
                        length = this.matchLiteralStart(268435456L);
                        break;
                     case '{':
                        length = this.recordState(0, 14);
                        break;
                     case '}':
                        length = this.recordState(0, 15);
                        break;
                     default:
                        // Any other first character goes straight to the NFA from state 0. For
                        // '#', nothing is accepted, matchedPos stays -1, and the fallback below
                        // makes it a one-character kind 54 token.
                        length = this.moveNfa(0, 0);
                  }

                  // The match stands unless nothing matched (position -1) or a one-character match
                  // has a kind above 54; in those cases the first character alone becomes kind 54.
                  if (this.matchedPos >= 0 && (this.matchedPos != 0 || this.matchedKind <= 54)) {
                     break;
                  }

                  this.matchedKind = 54;
                  this.matchedPos = 0;
                  break;
               case 1:
                  this.matchedKind = Integer.MAX_VALUE;
                  this.matchedPos = 0;
                  switch (this.curChar) {
                     case '*':
                        length = this.matchCommentStart(64L);
                        break;
                     default:
                        length = 1;
                  }

                  if (this.matchedPos == 0 && this.matchedKind > 7) {
                     this.matchedKind = 7;
                  }
                  break;
               default:
                  break;
            }

            if (this.matchedKind != Integer.MAX_VALUE) {
               // length counts characters read and matchedPos + 1 of them belong to the match; the
               // rest go back to the stream. Trace "is ": the keyword path reads the space, length
               // is 3 and matchedPos is 1, so one character is backed up.
               if (this.matchedPos + 1 < length) {
                  this.stream.backup(length - this.matchedPos - 1);
               }

               // kind >> 6 selects the word and kind & 63 the bit, so kind 54 tests bit 54 of
               // tokenKinds[0].
               if ((tokenKinds[this.matchedKind >> 6] & 1L << (this.matchedKind & 63)) != 0L) {
                  Token token = this.buildToken();
                  // The lexical state changes only after the token is built.
                  if (newLexState[this.matchedKind] != -1) {
                     this.lexState = newLexState[this.matchedKind];
                  }

                  return token;
               }

               if ((skipKinds[this.matchedKind >> 6] & 1L << (this.matchedKind & 63)) != 0L) {
                  if (newLexState[this.matchedKind] != -1) {
                     this.lexState = newLexState[this.matchedKind];
                  }
                  break;
               }

               // Any other kind, such as 7 inside a comment, adds its length to imageLength, and
               // the next character is read into the same inner loop without a new beginToken.
               this.imageLength += this.matchedPos + 1;
               if (newLexState[this.matchedKind] != -1) {
                  this.lexState = newLexState[this.matchedKind];
               }

               length = 0;
               this.matchedKind = Integer.MAX_VALUE;

               try {
                  this.curChar = this.stream.readChar();
                  continue;
               } catch (IOException e) {
               }
            }

            int errorLine = this.stream.getEndLine();
            int errorColumn = this.stream.getEndColumn();
            String errorAfter = null;
            boolean eofSeen = false;

            try {
               // Reads one character to learn whether input has ended, then backs up; when more
               // input exists, a further backup(1) follows before the image is taken.
               this.stream.readChar();
               this.stream.backup(1);
            } catch (IOException e) {
               eofSeen = true;
               errorAfter = length <= 1 ? "" : this.stream.getImage();
               // At end of input the error position is moved past curChar: to column 0 of the next
               // line after a line break, otherwise one column on.
               if (this.curChar == '\n' || this.curChar == '\r') {
                  ++errorLine;
                  errorColumn = 0;
               } else {
                  ++errorColumn;
               }
            }

            if (!eofSeen) {
               this.stream.backup(1);
               errorAfter = length <= 1 ? "" : this.stream.getImage();
            }

            throw new TokenMgrError(eofSeen, this.lexState, errorLine, errorColumn, errorAfter, this.curChar, 0);
         }
      }
   }
}
