/*
 * Holds top, left, right and bottom margins read from an XML element, or all zero from the
 * no-argument constructor.
 */
package archive;

public class MarginSpec {
    private int marginTop;
    private int marginLeft;
    private int marginRight;
    private int marginBottom;

    public MarginSpec(XmlElement element) {
        final int marginAll = element.selectIntOr("@margin-all", 0);
        marginRight = (marginBottom = (marginLeft = (marginTop = marginAll)));
        // Side attributes override the shared value: margin-all 4 with margin-left 10 gives top 4,
        // left 10, right 4 and bottom 4.
        marginTop = element.selectIntOr("@margin-top", marginTop);
        marginLeft = element.selectIntOr("@margin-left", marginLeft);
        marginRight = element.selectIntOr("@margin-right", marginRight);
        marginBottom = element.selectIntOr("@margin-bottom", marginBottom);
    }

    public MarginSpec() {
    }
}
