package ru.talriria.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to format text table (for console or html)
 */

public class TextTable
{
    public static final String TAG = "TextTable";
    private boolean mHtmlFlag = false;
    private boolean mBorderFlag = false;
    private String mSpaceText = " ";
    private String mNewLineText = "\n";
    /**
     * A cell with colspan n is followed by n-1 FakeCells, so index i in a row is always column i.
     */
    private List<List<Cell>> mTableRowsList = new ArrayList<List<Cell>>();
    private List<Cell> mLastRow = null;
    private Cell mLastCell = null;
    private int mTableWidth;
    private List<CellWidth> mColumnWidthList = new ArrayList<CellWidth>();

    /**
     * Constructor
     * @param html flag to format html table (else - monospace text text formatting)
     * @param border draw border lines
     */
    public TextTable(int tableWidth, boolean html, boolean border)
    {
        // tableWidth counts every character of a line, including the one-character delimiters
        // between columns.
        mBorderFlag = border;
        mTableWidth = tableWidth;
        mHtmlFlag = html;
        if(mHtmlFlag)
        {
            // Spaces become &nbsp; so that padding and alignment survive in HTML.
            mSpaceText = "&nbsp;";
            mNewLineText = "<br>\n";
        }
    }

    /**
     * &lt;TR&gt; - start new row
     */
    public TextTable tr()
    {
        mLastCell = null;
        mLastRow = new ArrayList<Cell>();
        mTableRowsList.add(mLastRow);
        return this;
    }

    /**
     * &lt;TD&gt; - create new cell on current row
     * @param alignment default alignment value for all content within this cell (Alignment.LEFT, RIGHT, CENTER)
     * @param colspan cell span in columns (extended default=1)
     * @param width static fixed width value (default = 0, no fixed width)
     * @param bold Bold style
     */
    public TextTable td(Alignment alignment,
        int colspan,
        int width,
        boolean bold)
    {
        // td before any tr is ignored, and cdata before any td is ignored too.
        if(mLastRow != null)
        {
            mLastCell = new Cell(
                alignment, colspan, width, bold);
            mLastRow.add(mLastCell);
            for(int i = 1; i < colspan; i++)
            {
                // add fake column instead of big cell
                mLastRow.add(new FakeCell());
            }
        }
        return this;
    }

    /**
     * Store text into current cell
     */
    public TextTable cdata(String text)
    {
        if(mLastCell != null)
        {
            mLastCell.addText(text);
        }
        return this;
    }

    /**
     * calculate and return formatted table text
     */
    public String format()
    {
        // Widths must be computed first, because wrap and getColumnWidth read each column's actual
        // width.
        calculateWidths(); // first parse to evaluate width

        StringBuilder result = new StringBuilder();
        int lineNum;

        if(mHtmlFlag)
        {
            result.append("<tt>");

            // add border upline
            if(mBorderFlag)
            {
                int totalWidth = 0;
                for(CellWidth cellWidth :mColumnWidthList)
                {
                    // Each column adds its width plus one delimiter, and the last one is dropped.
                    // Widths 5 and 3 give 9.
                    totalWidth += cellWidth.actual + 1;
                }

                result.append("<u>");
                result.append(Util.fillStr(
                    mSpaceText, totalWidth - 1));
                result.append("</u>");
                result.append(mNewLineText);
            }
        }

        int rowCount = mTableRowsList.size();
        for(int rowNum = 0; rowNum < rowCount; rowNum++)
        {
            List<Cell> line = mTableRowsList.get(rowNum);

            int wrapLineCount = 1; // by default is a one line
            int cellCount = line.size();
            for(int i = 0; i < cellCount; i++)
            {
                Cell cell = line.get(i);
                if(cell instanceof FakeCell)
                {
                    continue;
                }
                cell.wrap(i); // stage 3, cell wrapping
                wrapLineCount = Math.max(
                    wrapLineCount, cell.getHeight());
            }

            // TD loop end
            // preparing to concatenate all result
            for(lineNum = 0; lineNum < wrapLineCount; lineNum++)
            {
                boolean isLastLine = (lineNum == wrapLineCount - 1);
                // In HTML mode the border is drawn by underlining the last wrapped line of each
                // row.
                if(mHtmlFlag && mBorderFlag && isLastLine)
                {
                    result.append("<u>");
                }

                cellCount = line.size();
                for(int i = 0; i < cellCount; i++)
                {
                    Cell cell = line.get(i);
                    if(cell instanceof FakeCell)
                    {
                        continue; // a spanning cell's width already covers this column
                    }

                    if(i > 0)
                    {
                        // cell delim (blank space or |)
                        result.append((mBorderFlag)
                            ? "|"
                            : mSpaceText);
                    }

                    Alignment alignment = cell.getAlignment();
                    if(alignment == null)
                    {
                        alignment = Alignment.LEFT;
                    }

                    String text = alignment.align(
                        cell.getLine(lineNum),
                        getColumnWidth(i, cell.getColspan()));

                    if(mHtmlFlag)
                    {
                        // & is escaped first so the entities added after it are not escaped twice.
                        text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                            .replaceAll(" ", mSpaceText);
                        if(cell.isBold())
                        {
                            text = "<b>" + text + "</b>";
                        }
                    }
                    result.append(text);
                }
                if(mHtmlFlag && mBorderFlag && isLastLine)
                {
                    result.append("</u>");
                }

                // concatenate new line
                result.append(mNewLineText);
            }
        }

        if(mHtmlFlag)
        {
            result.append("</tt>");
        }

        return result.toString();
    }

    private int getColumnWidth(int col, int colspan)
    {
        // For example, colspan 2 over widths 4 and 6 gives 1 + 4 + 6 = 11, the same as the two
        // columns with the delimiter between them.
        int result = colspan - 1; // a spanning cell takes the delimiters between its columns too

        for(int i = 0; i < colspan; i++)
        {
            CellWidth cellWidth = mColumnWidthList.get(col + i);
            result += (cellWidth != null)
                ? cellWidth.actual
                : 0;
        }
        return result;
    }

    private void calculateWidths()
    {
        int colCount = 0;
        int rowCount = mTableRowsList.size();
        for(int rowNum = 0; rowNum < rowCount; rowNum++)
        {
            List<Cell> line = mTableRowsList.get(rowNum);
            int cellCount = line.size();
            colCount = Math.max(colCount, cellCount);

            for(int i = 0; i < cellCount; i++)
            {
                if(i >= mColumnWidthList.size())
                {
                    mColumnWidthList.add(new CellWidth());
                }

                Cell cell = line.get(i);
                if(cell instanceof FakeCell)
                {
                    continue;
                }
                cell.countWidth(); // stage 1 (count native width)
                CellWidth natWidth = cell.getWidth(); // native width from cell
                CellWidth colWidth = mColumnWidthList.get(i); // column width

                // count max by column
                colWidth.max = Math.max(colWidth.max, natWidth.max);
                // A spanning cell raises only its first column's max. Its min and fixed width
                // count for no column, since Cell sets fixed only when colspan is 1.
                if(cell.getColspan() == 1)
                {
                    // count min value by column
                    colWidth.min = Math.max(colWidth.min, natWidth.min);
                    colWidth.fixed = Math.max(colWidth.fixed, natWidth.fixed);
                }
            } // TD loop end
        } // TR loop end

        // This subtracts colCount-1 delimiters. Width 80 with 4 columns leaves 77.
        int availWidth = mTableWidth // stage 2 - compare max with screen width
            - colCount + 1; // minus 1 char on between each col border

        // calculate fixed sum
        int minSum = 0;
        int maxSum = 0;
        int fixedSum = 0;
        int fixedCols = 0;
        for(CellWidth cellWidth :mColumnWidthList)
        {
            if(cellWidth.fixed > 0)
            {
                fixedSum += cellWidth.fixed;
                fixedCols++;
                // Fixed columns are pinned to their width and left out of minSum and maxSum.
                cellWidth.min = cellWidth.fixed;
                cellWidth.max = cellWidth.fixed;
                cellWidth.actual = cellWidth.fixed;
            }
            else
            {
                minSum += cellWidth.min;
                maxSum += cellWidth.max;
            }
        }
        int freeWidth = availWidth - fixedSum; // new size
        int unfixedCols = colCount - fixedCols; // not a fixed columns count
        // This is the space left for fixed columns when each unfixed column gets 1 character.
        int maxValidWidth = mTableWidth - colCount + 1
            - unfixedCols;

        // When even 1 character per unfixed column doesn't fit, fixed columns are scaled down.
        // With widths 30 and 30, 2 unfixed, and table width 40, each fixed column gets 30*35/60 =
        // 17. fixedSum is above 0 whenever that branch runs.
        if(freeWidth <= unfixedCols)
        {
            for(CellWidth cellWidth :mColumnWidthList)
            {
                if(cellWidth.fixed > 0)
                {
                    cellWidth.actual = cellWidth.actual * maxValidWidth / fixedSum;
                }
                else
                {
                    cellWidth.actual = 1;
                    cellWidth.min = 1;
                }
            }
        }
        else if(freeWidth >= maxSum && maxSum > minSum)
        {
            // +3 stage - than has extra place
            for(CellWidth cellWidth :mColumnWidthList)
            {
                cellWidth.actual = cellWidth.max;
            }
            return;
        }
        else if(freeWidth >= minSum)
        {
            // +4 stage, Than not has enough place
            // add min width on unfixed columns
            for(CellWidth cellWidth :mColumnWidthList)
            {
                if(cellWidth.fixed == 0)
                {
                    cellWidth.actual = cellWidth.min;
                    freeWidth -= cellWidth.min;
                }
            }

            // add by max in the reserve
            for(CellWidth cellWidth :mColumnWidthList)
            {
                if(cellWidth.fixed == 0 && maxSum > 0)
                {
                    cellWidth.actual += cellWidth.max * freeWidth / maxSum;
                }
            }
        }
        else
        {
            for(CellWidth cellWidth :mColumnWidthList)
            {
                if(cellWidth.fixed == 0)
                {
                    // Here the width goes below min, shared by max. maxSum is at least minSum,
                    // which is above 0, so the division holds.
                    cellWidth.actual = cellWidth.max * freeWidth / maxSum;
                }
            }
        }

        // minus last empty space
        for(CellWidth cellWidth :mColumnWidthList)
        {
            availWidth -= cellWidth.actual;
        }

        // Integer division leaves a gap, which is spread as +1 or -1 over the columns. A column is
        // never brought down to its min, and after 5 passes some gap may remain.
        if(availWidth != 0) // +6 stage
        {
            // rounding error (wtf?!)
            int round = Math.abs(availWidth);
            int addWidth = availWidth / round; // dummy +1 or -1
            int roundComplete = 0;
            for(int k = 0; roundComplete < round && k < 5; k++)
            {// increment [decrement] by +1/-1 (but not lower than min)
                for(CellWidth cellWidth :mColumnWidthList)
                {
                    int value = cellWidth.actual + addWidth;
                    if(value > cellWidth.min)
                    {
                        cellWidth.actual = value;
                        roundComplete++;
                        if(roundComplete >= round)
                        {
                            break;
                        }
                    }
                } // TD loop
            } // TR loop
        }
    } // calculateWidths()

    /**
     * Class to store width values for every cell
     */
    private static final class CellWidth
    {
        public int min = 0;
        public int max = 0;
        public int fixed = 0;
        public int actual = 0;

        public String toString()
        {
            return "CellWidth: min=" + min + " max=" + max + " fixed=" + fixed + " actual=" + actual;
        }
    }

    /**
     * Class to store any inside cell data
     */
    private class Cell
    {
        private Alignment mAlignment;
        private CellWidth mWidth;
        private String mText = "";
        private List<String> mLinesList = null;
        private String[] mWords;
        private int mColspan = 1;
        private boolean mBoldFlag = false;

        /**
         * Constructor
         * @param width fixed width size (0 if not set)
         */
        public Cell(Alignment alignment, int colspan, int width, boolean bold)
        {
            mAlignment = alignment;
            mColspan = colspan;
            mBoldFlag = bold;
            mWidth = new CellWidth();
            if(mColspan == 1)
            {
                mWidth.fixed = width;
            }
        }

        public CellWidth getWidth()
        {
            return mWidth;
        }

        public int getHeight()
        {
            return mLinesList.size();
        }

        public int getColspan()
        {
            return mColspan;
        }

        public Alignment getAlignment()
        {
            return mAlignment;
        }

        public boolean isBold()
        {
            return mBoldFlag;
        }

        /**
         * Store text into this cell
         */
        public void addText(String text)
        {
            mText = mText + text;
        }

        /**
         * Stage 1: count native column widths
         */
        public void countWidth()
        {
            // Leading whitespace yields an empty first word. "ab cde" gives min 3 and max 6, and
            // empty text gives 0 and 0.
            mWords = mText.split("\\s+");
            int max = 0;
            int sum = 0;
            for(int i = 0; i < mWords.length; i++)
            {
                String probe = mWords[i];
                int len = probe.length();
                max = Math.max(max, len);
                sum += len+1;
            }

            mWidth.min = max;
            mWidth.max = (sum > 0)
                ? sum-1
                : 0;
        }

        /**
         * Return i-number wrapped line
         */
        public String getLine(int num)
        {
            String result;
            if(mLinesList == null) // wrapping not yet done!
            {
                // return blank one line for any request
                result = "";
            }
            else if(num >= mLinesList.size())
            {
                // return blank data if cell has shorter lines
                result = "";
            }
            else
            {
                result = mLinesList.get(num);
                if(result == null) // wtf?!
                {
                    result = "";
                }
            }
            return result;
        }

        /**
         * split single cell data by several lines
         */
        public void wrap(int column)
        {
            mLinesList = new ArrayList<String>();
            int activeWidth = getColumnWidth(column, mColspan);

            // A width of 0 or less leaves no lines, so the height is 0 and getLine returns "".
            if(activeWidth > 0)
            {
                StringBuilder line = new StringBuilder(activeWidth);
                String[] words = mWords;

                for(int i = 0; i < words.length; i++)
                {
                    String word = words[i];
                    int size = word.length();
                    int linelen = line.length();

                    if(linelen > 0)
                    {// has some content in line, we need to add word on same line
                        // The word must fit with one separating space after the current content.
                        if(size > activeWidth - linelen-1)
                        {
                            // new word is too big to place on current line
                            mLinesList.add(line.toString());
                            line = new StringBuilder(activeWidth);
                        }
                        else
                        {
                            // add and continue filling current line
                            line.append(" ");
                        }
                    }

                    // Longer words are cut into width-sized pieces, and the last piece starts the
                    // current line. At width 4, "abcdefghij" gives "abcd" and "efgh", then "ij".
                    if(size > activeWidth)
                    {
                        int k = 0;
                        for(; k < size - activeWidth; k += activeWidth)
                        {
                            mLinesList.add(word.substring(k, k + activeWidth));
                        }
                        line.append(word.substring(k));
                    }
                    else
                    {
                        line.append(word);
                    }
                }

                if(line.length() > 0)
                {
                    mLinesList.add(line.toString());
                }
            }
        }
    }

    /**
     * Subclass for colspan layout case
     */
    private class FakeCell extends Cell
    {
        public FakeCell()
        {
            // Colspan 0 and height 0 mean this cell never raises row height and is skipped in
            // layout and output.
            super(null, 0, 0, false);
        }

        @Override
        public String getLine(int num)
        {
            return "";
        }

        @Override
        public int getHeight()
        {
            return 0;
        }

        @Override
        public void addText(String text)
        {
        }

        @Override
        public void countWidth()
        {
        }

        @Override
        public void wrap(int column)
        {
        }
    }
}
