/*
 * Holds a row and column count that cannot change after construction; the constructor does not
 * validate either value.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

public class MatrixDimensions 
{
	private int _rows;
	private int _cols;
	public MatrixDimensions(int rows, int cols)
	{
_rows = rows;
_cols = cols;
	}

        public final int getRows()
        {
                return _rows;
        }

        public final int getCols()
        {
                return _cols;
        }
}
