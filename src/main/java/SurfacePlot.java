/*
 * Builds a flat parametric patch as a grid of points, each one origin plus u times uVector plus v
 * times vVector, with u and v stepping evenly between the values held by four Axis objects. The
 * constructor sets default ranges, grid sizes and base points, then calls reset, which pushes
 * those defaults into the axes, copies the base points into the working vectors, derives the
 * normal and rebuilds the grid. setRanges and setGridSize only store new settings; the points
 * change only when updateGrid runs.
 */
import java.awt.Color;

public final class SurfacePlot extends BasePlot
{
	public double uMinValue;
	public double vMinValue;
	public double uMaxValue;
	public double vMaxValue;
	public int gapU;
	public int gapV;
	public int gridU;
	public int gridV;
	public int divisionsU;
	public int divisionsV;
	public int offsetU;
	public int offsetV;
	public Axis uMinAxis;
	public Axis vMinAxis;
	public Axis uMaxAxis;
	public Axis vMaxAxis;
	public PdVector origin;
	public PdVector uVector;
	public PdVector vVector;
	public PdVector surfaceNormal;
	public PdVector zeroPoint;
	public PdVector xAxisPoint;
	public PdVector yAxisPoint;

	/**
	 * The point count is set first so that points holds gridU * gridV entries before they are
	 * written; v varies fastest, so a point's index is u * gridV + v.
	 */
	public final void updateGrid()
	{
		super.setPointCount(gridU * gridV);
		double uMin = uMinAxis.value;
		double vMin = vMinAxis.value;
		// With the defaults -20 and 20 and a grid of 9, the step is 40 / 8 = 5, giving u values
		// -20, -15, ..., 20 that hit both ends exactly.
		double uStep = (uMaxAxis.value - uMin) / (-1.0D + gridU);
		double vStep = (vMaxAxis.value - vMin) / (-1.0D + gridV);
		int index = 0;
		for (int u = 0; u < gridU; u++)
		{
			double uValue = uMin + uStep * u;
			for(int v = 0; v < gridV; v++)
			{
				double vValue = vMin + vStep * v;
				for (int x = 0; x < dimension; x++)
					points[index].data[x] = origin.data[x] + uValue * uVector.data[x] + vValue * vVector.data[x];
				index++;
			}
		}
		super.makeGrid(gridU, gridV, false, false);
		refresh();
		// The patch is flat, so every normal gets the same surfaceNormal.
		PdVector.fillAllFrom(normals, surfaceNormal);
	}

	public final void reset()
	{
		super.resetState();

		// Each axis may range two widths of the default interval either side of its value: with
		// -20 to 20 the width is 40, so uMin runs from -100 to 60.
		uMinAxis.setDefaultBounds(uMinValue - (2 *(uMaxValue - uMinValue)), uMinValue + 2 *(uMaxValue - uMinValue), 0.1D, 1.0D);
		uMinAxis.defaultValue = uMinValue;
		uMinAxis.restoreDefault();

		vMinAxis.setDefaultBounds(vMinValue - (2 *(vMaxValue - vMinValue)), vMinValue + 2 *(vMaxValue - vMinValue), 0.1D, 1.0D);
		vMinAxis.defaultValue = vMinValue;
		vMinAxis.restoreDefault();

		uMaxAxis.setDefaultBounds(uMaxValue - (2 *(uMaxValue - uMinValue)), uMaxValue + 2 *(uMaxValue - uMinValue), 0.1D, 1.0D);
		uMaxAxis.defaultValue = uMaxValue;
		uMaxAxis.restoreDefault();

		vMaxAxis.setDefaultBounds(vMaxValue - (2 *(vMaxValue - vMinValue)), vMaxValue + 2 *(vMaxValue - vMinValue), 0.1D, 1.0D);
		vMaxAxis.defaultValue = vMaxValue;
		vMaxAxis.restoreDefault();

		// setRanges repeats the same bounds on the live values, so current values and defaults
		// agree after a reset.
		setRanges(uMinValue, vMinValue, uMaxValue, vMaxValue);
		// The division counts become the grid sizes, so the defaults of 9 give a 9 by 9 grid of 81
		// points.
		setGridSize(divisionsU, divisionsV, offsetU, offsetV);
		origin.copyFromVector(zeroPoint);
		uVector.copyFromVector(xAxisPoint);
		vVector.copyFromVector(yAxisPoint);
		// With the default base points (1,0,0) and (0,1,0) the normal is (0,0,1).
		surfaceNormal.cross(uVector, vVector);
		fillColor = Color.blue;
		edgeColor = Color.gray;
		backgroundColor = Color.white;
		// The grid is rebuilt last, once the axes, vectors and grid sizes it reads are all in
		// place.
		updateGrid();
	}

	public final void setRanges(double uMin, double vMin, double uMax, double vMax)
	{
		// Bounds follow the same rule as in reset, two interval widths either side of each new
		// value.
		uMinAxis.setBounds(uMin - (2 *(uMax - uMin)), uMin + 2 *(uMax - uMin), 0.1D, 1.0D);
		uMinAxis.setValue(uMin);

		vMinAxis.setBounds(vMin - (2 *(vMax - vMin)), vMin + 2 *(vMax - vMin), 0.1D, 1.0D);
		vMinAxis.setValue(vMin);

		uMaxAxis.setBounds(uMax - (2 *(uMax - uMin)), uMax + 2 *(uMax - uMin), 0.1D, 1.0D);
		uMaxAxis.setValue(uMax);

		vMaxAxis.setBounds(vMax - (2 *(vMax - vMin)), vMax + 2 *(vMax - vMin), 0.1D, 1.0D);
		vMaxAxis.setValue(vMax);
	}

	public final void setGridSize(int gridU, int gridV, int gapU, int gapV)
	{
		this.gapU = gapU;
		this.gapV = gapV;
		this.gridU = gridU;
		int totalU = (this.gridU - 1) * (this.gapU + 1) + 1;
		this.gridV = gridV;
		int totalV = (this.gridV - 1) * (this.gapV + 1) + 1;
	}

	/**
	 * Every field that reset reads, including the four axes, is set before reset is called at the
	 * end.
	 */
	public SurfacePlot(int dim)
	{
		super(dim);
		uMinValue = -20.0D;
		vMinValue = -20.0D;
		uMaxValue = 20.0D;
		vMaxValue = 20.0D;
		divisionsU = 9;
		divisionsV = 9;
		offsetU = 0;
		offsetV = 0;
		zeroPoint = new PdVector(0.0D, 0.0D, 0.0D);
		xAxisPoint = new PdVector(1.0D, 0.0D, 0.0D);
		yAxisPoint = new PdVector(0.0D, 1.0D, 0.0D);
		origin = new PdVector(dim);
		uVector = new PdVector(dim);
		vVector = new PdVector(dim);
		surfaceNormal = new PdVector(dim);
		uMinAxis = new Axis("uMin", this);
		vMinAxis = new Axis("vMin", this);
		uMaxAxis = new Axis("uMax", this);
		vMaxAxis = new Axis("vMax", this);
		reset();
	}
}
