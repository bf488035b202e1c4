/*
 * Lists the display strings for the tokens of the profile language by position, from end of input
 * at index 0 to the unexpected character at the last index.
 */
package archive;

/**
 * Token literal values and constants.
 */
public interface TokenConstants {

    /**
     * Literal tokens appear with their quotes and escaped control characters, while names in angle
     * brackets stand for classes of tokens such as numbers, strings and identifiers.
     */
    String[] tokenImage = {
        "<EOF>",
        "\" \"",
        "\"\\t\"",
        "\"\\n\"",
        "\"\\r\"",
        "\"/*\"",
        "\"*/\"",
        "<token of kind 7>",
        "<DOUBLE_QUOTED_STRING>",
        "<WHOLE_NUMBER>",
        "<DECIMAL_NUMBER>",
        "<DIGIT>",
        "\"initial\"",
        "\"profile\"",
        "\"{\"",
        "\"}\"",
        "\"(\"",
        "\")\"",
        "\"construct\"",
        "\"logical\"",
        "\"encapsulation\"",
        "\"type\"",
        "\"match\"",
        "\"file\"",
        "\"extension\"",
        "\"name\"",
        "\"pattern\"",
        "\"consume\"",
        "\"yes\"",
        "\"no\"",
        "\"group\"",
        "\"unnamed\"",
        "\"optional\"",
        "\"ignore\"",
        "\"case\"",
        "\"is\"",
        "\"directory\"",
        "\"switch\"",
        "\"to\"",
        "\"contains\"",
        "\"exists\"",
        "\"encapsulate\"",
        "\"as\"",
        "\"archive\"",
        "\"level\"",
        "\"and\"",
        "\"or\"",
        "\"not\"",
        "\"text\"",
        "\"bytes\"",
        "\"at\"",
        "\"between\"",
        "<IDENTIFIER>",
        "<HEXSTRING>",
        "<UNEXPECTED_CHAR>"
    };
}
