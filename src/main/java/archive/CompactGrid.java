package archive;

import java.awt.Component;
import java.awt.Container;
import java.io.UnsupportedEncodingException;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 *  Holds the UTF-8 bytes of an index entry's payload prefix and name.
 *  Also offers helpers for laying out components in a SpringLayout grid.
 *
 */
public class CompactGrid {

    //-------------------------------------------------------------------------
    //
    // MEMBER VARIABLES:
    //
    //-------------------------------------------------------------------------

	byte[] prefixBytes; // can be null
	byte[] nameBytes;

    public CompactGrid(MimeType mime, String name) throws UnsupportedEncodingException {

    	if(mime == null) {
    		prefixBytes = null;
    	} else {
            String prefix = mime.getText();
            // Lengths are in UTF-8 bytes, not characters; "é" takes 2 bytes.
            prefixBytes = prefix.getBytes("utf8");
    	}

        // name must not be null.
        nameBytes = name.getBytes("utf8");
    }

    public final int getPrefixLength() {
    	if(prefixBytes == null) return 0;
    	return prefixBytes.length;
    }

    //-------------------------------------------------------------------------
    //
    // CONSTRUCTORS:
    //
    //-------------------------------------------------------------------------

    public CompactGrid() {
    }


    /**
     * returns a constraint for a cell in the table
     *
     */
    public static SpringLayout.Constraints getCellConstraints(
            int row, int col, Container parent, int columnCount)
    {
        // Components are taken in row-major order. With 3 columns, row 2 column 1 is component 7.
        // The parent needs at least rows * cols components.
        Component c = parent.getComponent(row * columnCount + col);

        SpringLayout layout = (SpringLayout) parent.getLayout();
        return layout.getConstraints(c);
    }

     /**
      * Aligns the first <code>rows</code> * <code>cols</code> components of
      * <code>parent</code> in a grid. Each component in a column is as wide
      * as the maximum preferred width of the components in that column;
      * height is similarly determined for each row.
      * The parent is made just big enough to fit them all.
      *
      * @param rows number of rows
      * @param cols number of columns
      * @param initialX not used; the grid starts at x 0
      * @param initialY not used; the grid starts at y 0
      * @param xPad x padding between cells
      * @param yPad y padding between cells
      */
     public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {

         SpringLayout layout;

         try {
             // A layout other than SpringLayout is reported and leaves the components unchanged.
             layout = (SpringLayout) parent.getLayout();
         } catch (ClassCastException exc) {
             System.err.println("The first argument to makeCompactGrid must use " + "SpringLayout.");
             return;
         }

         //Align all cells in each column and make them the same width.
         Spring x = Spring.constant(0);

         // Every cell in a column gets the same x and a width equal to the largest preferred width
         // in that column.
         for (int c = 0; c < cols; c++) {

             Spring width = Spring.constant(0);

             for (int r = 0; r < rows; r++) {
                 width = Spring.max(width, getCellConstraints(r,c,parent,cols).getWidth());
             }

             for (int r = 0; r < rows; r++) {
                 SpringLayout.Constraints constraints = getCellConstraints(r,c,parent,cols);
                 constraints.setX(x);
                 constraints.setWidth(width);
             }
             // Column widths 50 and 80 with xPad 5 place the columns at 0 and 55 and leave x at
             // 140.
             x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
         }

         //Align all cells in each row and make them the same height.
         Spring y = Spring.constant(0);

         // Rows repeat the column pass along y, with height and yPad.
         for (int r = 0; r < rows; r++) {
             Spring height = Spring.constant(0);

             for (int c = 0; c < cols; c++) {
                 height = Spring.max(height, getCellConstraints(r,c,parent,cols).getHeight());
             }

             for (int c = 0; c < cols; c++) {
                 SpringLayout.Constraints constraints = getCellConstraints(r,c,parent,cols);
                 constraints.setY(y);
                 constraints.setHeight(height);
             }

             y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
         }

         //Set the parent's size.
         SpringLayout.Constraints pCons = layout.getConstraints(parent);
         // The parent's size includes one trailing pad after the last row and the last column.
         pCons.setConstraint(SpringLayout.SOUTH,  y);
         pCons.setConstraint(SpringLayout.EAST,   x);

     } // makeCompactGrid(..)

}
