import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.util.Vector;

//******************************************************************************
//
// File: Surface3DView.java
//
//******************************************************************************

public final class Surface3DView extends BasePlot
{ // begin class Surface3DView

// Public Members:
public Display source;

/**
Geometry shown by this view.
**/

public Geometry container;

//***************************************************************
// Class Constants
//***************************************************************

public static int scale = 1;

//***************************************************************
// Parameters
//***************************************************************

/**
Grid color.
**/

public Color gridColor;

/**
Option to show grid.
**/

public boolean showGrid;

/**
Drag mode.
**/

public int dragMode = 0;

//***************************************************************
// Data Members
//***************************************************************

/**
axisPoints[0] and axisPoints[1] are the min/max coordinates
of the points.
**/

public PdVector[] axisPoints;

/**
Screen coordinates of the min/max axis points.
**/

public IntVector[] axisLabelPoints;

/**
Number of components of projected coordinates.
**/

public int dimensions;

/**
Index of selected point.
**/

public int selectedIndex;

// Texturing Info:

/**
texture map has size textureWidth by textureHeight
**/

public int[] texturePixels;
/**
 * Texture coordinates are in texels, 0..textureWidth-1 and 0..textureHeight-1.
 */
public int textureWidth;
public int textureHeight;

/**
pixelMode is true to draw into the pixel buffer with depth test.
**/

public boolean pixelMode = false;

/**
Texture coordinates of rasterized edge points.
**/

public PdVector[] edgeTexCoords;

/**
Pixel coordinates of rasterized edge points.
**/

public IntVector[] edgePoints;

/**
Height of pixels flushed last.
**/

public int cachedHeight;

/**
Width of pixels flushed last.
**/

public int cachedWidth;

/**
Image built from the pixel buffer.
**/

public transient    Image                   offscreenImage;

/**
Height of colorBuffer, blankBuffer, pixelSource
**/

public int bufferHeight;

/**
Width of colorBuffer, blankBuffer, pixelSource
**/

public int bufferWidth;

/**
 * Wraps colorBuffer.data, so writes to colorBuffer reach the image on the next flush.
 */
public transient MemoryImageSource pixelSource;

/**
ARGB mask.
**/

public int alphaMask;
public boolean useAlpha;

/**
Vector of Objects that contain data sets to be displayed.
**/

public Vector dataSets;

/**
Index of selected data set.
**/

public int currentSet;

/**
Option to draw arrow heads on data set vectors.
**/

public boolean showLabels;

/**
Option to show offset data sets.
**/

public boolean showDataSets;

/**
Option to use data set colors.
**/

public boolean monochrome = false;

/**
true if some point is selected.
**/

public boolean hasSelectedPoints;

/**
Number of polyline segments.
**/

public int segmentCount;

/**
true if some polyline is selected.
**/

public boolean hasSelectedPolylines;

/**
true to highlight edges of selected polygons.
**/

public boolean highlightEnabled;

/**
true if some face is selected.
**/

public boolean hasSelectedFaces;

/**
true if face neighbour indices are available.
**/

public boolean hasFaceEdges;

/**
workspace for projecting points.
**/

public PdVector tempPoint;

/**
Screen coordinates of projected points,
offset points, face centers.
**/

public IntVector[] projectedPoints;
public IntVector[] offsetPoints;
public IntVector[] faceCenters;

/**
Screen coordinates of projected data set points.
**/

public IntVector[][] setProjectedPoints;

/**
true to draw points as separate items.
**/

public boolean drawPoints;

/**
true to draw faces as separate items.
**/

public boolean drawFaces;

/**
true to draw polyline segments as separate items.
**/

public boolean drawSegments;

/**
true if the item is drawn through the edge point buffers even without
a depth buffer.
**/

public boolean needsFaceBuffer;
public boolean needsEdgeBuffer;

/**
Kind of element an edit adds.
**/

public int hint;

/**
 * Vertex workspaces for one item; a clipped face can need twice its vertex count.
 */
public int[] tempX = new int[initialCapacity];
public int[] tempY = new int[initialCapacity];
public int[] tempZ = new int[initialCapacity];

//***************************************************************
// Lighting Parameters
//***************************************************************

public double fogBrightness = 200.0; // brightening added to shaded colors

//***************************************************************
// 3D Working storage
//***************************************************************

/**
true if an edge was clipped.
**/

public boolean clipped;

/**
Vertex indices of the current item, -1 for clipped points.
**/

public int[] tempIndices = new int[initialCapacity];

/**
frame buffer.
**/

public IntVector colorBuffer = new IntVector();

/**
Cleared pixels copied into the frame buffer after each flush.
**/

public IntVector blankBuffer = new IntVector();

/**
true for shaded forms.
**/

public boolean shading;

/**
true for depth ordered forms.
**/

public boolean depthSort;

/**
true to clip forms with depth outside nearClip and farClip.
**/

public boolean clipEnabled;

/**
near, far clip plane offsets.
**/

public double nearClip;
public double farClip;

/**
Array of item depths.
**/

public TraceGroup itemDepths;

/**
canvas size workspace.
**/

public Dimension canvasSize;

/**
Brightness level.
**/

public double lightLevel;
/**
 * A neighbouring face whose depth value exceeds this draws the shared points itself; see
 * drawFacePoints.
 */
public double depthThreshold;

/**
true to fill polygon spans.
**/

public boolean fillPolygons = false;

/**
true to draw marked edge pixels with the edge color.
**/

public boolean drawWireEdges = false;

/**
true while edges, lines and points are drawn.
**/

public boolean frontPass = false;

/**
true to apply fog to drawn lines.
**/

public boolean applyFog = false;

/**
true to shade line pixels with the current light level.
**/

public boolean inPolygonMode = false;

/**
vertex texture workspace values.
**/

public PdVector[] faceVertexData = null;

// Triangle coordinate arrays:
public int[] triX = new int[3];
public int[] triY = new int[3];
public int[] triZ = new int[3];
public PdVector[] triData = new PdVector[3];

// Triangulation Workspace:
public int[][] triangulation = new int[initialCapacity][3];
public int[] nextVertex = new int[initialCapacity];
public PdVector[] triangleTemp =
    PdVector.resizeVectors(null, initialCapacity, 3);
public double[] angleValues = new double[initialCapacity];
public double[] centerCoords = new double[3];

// pixel buffer results

public static int RESULT_REJECTED = -1;
/**
 * prepareBuffer results: RESULT_NEW means a new pixel source was made, RESULT_REUSE means the old
 * one fits, and RESULT_REJECTED means the item is not drawn.
 */
public static int RESULT_NEW = 0;
public static int RESULT_REUSE = 1;
public int[] originXY = new int[2];
public int[] extentXY = new int[2];
public int bufferW = 0;
public int bufferH = 0;
/**
 * fillArgb colours filled pixels that have no texture; edgeArgb colours marked edge pixels.
 */
public int fillArgb = 0xff000000;
public int edgeArgb = 0xff000000;

// Polygon Span Flags

public static int SPAN_MARK = 1;
/**
 * SPAN_LEFT_TOP shares the value 1 with SPAN_MARK. Span types are passed to rasterizeEdge, while
 * SPAN_MARK is a value stored in colorBuffer pixels.
 */
public static int SPAN_LEFT_TOP = 1;
public static int SPAN_LEFT_BOTTOM = 2;
public static int SPAN_RIGHT_TOP = 3;
public static int SPAN_RIGHT_BOTTOM = 4;
public static int SPAN_TOP = 5;
public static int SPAN_CROSS = 6;
public static int SPAN_FULL = 7;
public static int SPAN_INNER = 8;

/**
Saved view transform matrix.
**/

public Matrix viewMatrix;

/**
View axis indices.
**/

public int[] viewAxes = null;

/**
Depth range of projected points.
**/

public static int minDepth = Integer.MAX_VALUE;
/**
 * Static, so shared by every view; computeDepthRange resets them.
 */
public static int maxDepth = Integer.MIN_VALUE;

//***************************************************************
// Constructors
//***************************************************************

/**
Public Constructor.
@param dim number of components per vertex.
**/

public Surface3DView(int dim)
{
    super(dim);
    // coordCount is at least 3. tempPoint has 4 components and the update methods write coordCount
    // values into it, so dim must not exceed 4.
    if (dim < 3) coordCount = 3;
    else coordCount = dim;
    dimensions = 3;

    // appearance parameters:

    useDepthOrder = true;
    shading = true;
    depthSort = true;
    // Infinite clip planes keep every depth until they are set.
    nearClip = Double.NEGATIVE_INFINITY;
    farClip = Double.POSITIVE_INFINITY;
    tempPoint = new PdVector(4);
    // resetState sizes buffers from dimensions and coordCount, so it runs after they are set.
    resetState();
}

//***************************************************************
// Utility Methods
//***************************************************************

/**
Fill one span of a polygon row into the pixel buffer.
**/

private final void rasterizeSpan(
    int[] pixels,
    int width,
    int xBegin, int row, int zBegin,
    int xEnd, int yEnd, int zEnd,
    double[] texBegin, double[] texEnd,
    int[][] zBuffer,
    int originX, int originY,
    int skipBegin, int skipEnd)

{ // begin method rasterizeSpan
    // Draws columns xBegin through xEnd of buffer row `row`, interpolating depth and the three
    // texture coordinates. skipBegin pixels at the start are stepped over but still advance the
    // interpolation; skipEnd extends the span by that many pixels past the end. Example: xBegin
    // 10, xEnd 14, skipBegin 2, skipEnd 1 draws columns 12 to 15.
    int color = 0;
    double dDepth = 0.0;
    double dTexX = 0.0;
    double dTexY = 0.0;
    double dTexZ = 0.0;
    int count = xEnd - xBegin;
    int zRow = row + originY;
    int index;
    double texX;
    double texY;
    double texZ;
    double depth;
    int zCol;
    if (count >= 0)
    { // begin if left to right
        index = row*width + xBegin;
        texX = texBegin[0];
        texY = texBegin[1];
        texZ = texBegin[2];
        depth = zBegin;
        zCol = originX + xBegin;
    } // end if left to right
    else
    { // begin else right to left
        index = row*width + xEnd;
        texX = texEnd[0];
        texY = texEnd[1];
        texZ = texEnd[2];
        depth = zEnd;
        zCol = originX + xEnd;
        // Pixels are always written left to right. A span given right to left starts from the end
        // values, and the two skip counts swap sides with it.
        int swap = skipBegin;
        skipBegin = skipEnd;
        skipEnd = swap;
    } // end else right to left
    // The deltas use the signed count, so a right-to-left span steps from the end values back
    // toward the begin values. A count of 0 leaves every delta at 0 and draws a single pixel.
    if (count != 0)
    {
        dTexX = (texEnd[0] - texBegin[0])/count;
        dTexY = (texEnd[1] - texBegin[1])/count;
        dTexZ = (texEnd[2] - texBegin[2])/count;
        dDepth = (double)(zEnd - zBegin)/count;
        count = Math.abs(count);
    }
    int remaining = count + skipEnd;
    for (int k = 0; k < skipBegin; k++)
    { // begin skip pixels
        index++;
        zCol++;
        texX += dTexX;
        texY += dTexY;
        texZ += dTexZ;
        depth += dDepth;
        remaining--;
    } // end skip pixels
    for (; remaining >= 0; remaining--)
    { // begin for each pixel
        // The interpolated third texture coordinate is the per-pixel brightness. It overwrites the
        // lightLevel field, which keeps the last pixel's value after the span.
        lightLevel = texZ;
        // zRow and zCol are canvas coordinates (buffer position plus origin). Row index
        // zBuffer.length - 1 and above counts as outside. A null zBuffer makes inBuffer false, and
        // the null check runs before zBuffer[0] is read.
        boolean inBuffer = zRow >= 0 && zRow < zBuffer_length(zBuffer) - 1 &&
            zCol >= 0 && zBuffer != null && zCol < zBuffer[0].length;
        // A colour is computed only for pixels that will be written: either no depth buffer, or a
        // depth not below the stored one, so the larger depth wins.
        if ((zBuffer == null) ||
            (inBuffer && zBuffer[zRow][zCol] <= (int)depth))
        { // begin compute color
            int rgb;
            if ((texturePixels != null) && (useVertexValues || useFaceValues) && !frontPass)
            {
                // Texture rows are flipped: with 256 rows, texY 0 reads row 255. An index outside
                // the texture falls back to fillArgb.
                int texIndex = (textureHeight - (int)texY - 1)*textureWidth + (int)texX;
                if ((texIndex >= 0) && (texIndex < texturePixels.length))
                    rgb = texturePixels[texIndex];
                else
                    rgb = fillArgb;
            }
            else
                rgb = fillArgb;
            // Shading applies in the fill pass, and in the front pass only when applyFog; fog is
            // added only in that second case.
            if (shading && (!frontPass || applyFog))
            { // begin if shading
                int red = (int)(((rgb & 0xff0000) >> 16)*lightLevel);
                int green = (int)(((rgb & 0xff00) >> 8)*lightLevel);
                int blue = (int)((rgb & 0xff)*lightLevel);
                if (frontPass && applyFog)
                {
                    // Fog adds fogBrightness*(1 - lightLevel) to each channel: fogBrightness 200
                    // and lightLevel 0.75 add 50.
                    int fog = (int)(fogBrightness*(1.0 - lightLevel));
                    red += fog;
                    green += fog;
                    blue += fog;
                }
                rgb = red << 16 | green << 8 | blue;
            } // end if shading
            if (useAlpha)
                color = alphaMask | rgb;
            else
                color = 0xff000000 | rgb;
        } // end compute color
        if (zBuffer != null)
        { // begin if depth tested
            if (inBuffer)
            {
                // A pixel that fails the depth test keeps its colour, but a SPAN_MARK left there
                // is cleared to 0 below so the mark never reaches the image.
                if (zBuffer[zRow][zCol] <= (int)depth)
                {
                    // SPAN_MARK pixels are edge pixels written by rasterizeEdge. Colours written
                    // with alpha 0xff never equal the mark value 1.
                    if ((pixels[index] == SPAN_MARK) && drawWireEdges)
                        pixels[index] = edgeArgb;
                    else if (fillPolygons)
                        pixels[index] = color;
                    zBuffer[zRow][zCol] = (int)depth;
                }
                else if (pixels[index] == SPAN_MARK)
                    pixels[index] = 0;
            }
        } // end if depth tested
        else if ((pixels[index] == SPAN_MARK) && drawWireEdges)
            pixels[index] = edgeArgb;
        else if (fillPolygons)
            pixels[index] = color;
        else if (pixels[index] == SPAN_MARK)
            pixels[index] = 0;
        index++;
        zCol++;
        texX += dTexX;
        texY += dTexY;
        texZ += dTexZ;
        depth += dDepth;
    } // end for each pixel

} // end method rasterizeSpan

private static int zBuffer_length(int[][] zBuffer)
{
    return zBuffer == null ? 0 : zBuffer.length;
}

private final boolean drawPixelWideLine(
    Graphics g,
    int width,
    int[] x, int[] y, int[] z,
    int count,
    Color c)

{ // begin method drawPixelWideLine
    drawWideLine(g, width, x[0], y[0], z[0], x[1], y[1], z[1],
        colorBuffer.data, bufferWidth, originXY[0], originXY[1],
        ((ViewerCanvas) source).zBuffer, c);
    return true;
} // end method drawPixelWideLine

/**
Set polyline width.
@param width value to set.
**/

public final void setPolylineWidth(double width)

{ // begin method setPolylineWidth
    // The width is truncated before the test: 1.5 stays 1, while 2.5 becomes 2*2.5 - 1 = 4.
    polylineWidth = (int)width;
    if (polylineWidth > 1.0)
        polylineWidth = 2.0*width - 1.0;
} // end method setPolylineWidth

/**
Set vector width.
@param width value to set.
**/

public final void setVectorWidth(double width)

{ // begin method setVectorWidth
    // Widths above 1 map to 2w - 1 (2 gives 3, 3 gives 5); widths of 1 or less are kept.
    this.vectorWidth = width;
    if (this.vectorWidth > 1.0)
        this.vectorWidth = 2.0*width - 1.0;
} // end method setVectorWidth

/**
Set polylines and recount segments.
@param lines polyline index vectors.
**/

public final void setPolylines(IntVector[] lines)

{ // begin method setPolylines
    super.setPolylines(lines);
    countSegments();
} // end method setPolylines

private final boolean drawPixelLine(
    Graphics g,
    int[] x, int[] y, int[] z,
    int count,
    Color c)

{ // begin method drawPixelLine
    if (c != null)
        fillArgb = 0xff000000 | c.getRGB();
    int mode = prepareBuffer(x, y, count);
    if (mode == RESULT_REJECTED)
        return false;
    drawBresenhamLine(x[0], y[0], z[0], x[1], y[1], z[1],
        colorBuffer.data, bufferWidth, originXY[0], originXY[1],
        ((ViewerCanvas) source).zBuffer, c);
    flushBuffer(g, mode);
    return true;
} // end method drawPixelLine

private final boolean drawTexturedPolygon(
    Graphics g,
    int[] x, int[] y, int[] z,
    int count,
    Color c,
    PdVector[] texCoords)

{ // begin method drawTexturedPolygon
    if (c != null)
        fillArgb = 0xff000000 | c.getRGB();
    int mode = prepareBuffer(x, y, count);
    if (mode == RESULT_REJECTED)
        return false;
    fillPolygonScanlines(x, y, z, count, originXY[0], originXY[1],
        colorBuffer.data, bufferWidth, bufferH, texCoords,
        ((ViewerCanvas) source).zBuffer);
    flushBuffer(g, mode);
    return true;
} // end method drawTexturedPolygon

/**
Add a vertex to this view and to its container.
@param v vertex coordinates.
**/

public final int addVertex(PdVector v)

{ // begin method addVertex
    // View and container append in step. The returned index is the container's, which matches the
    // view's only while both hold the same points.
    appendVertex(v);
    return container.appendVertex(v);
} // end method addVertex

/**
Draw a wide line as a textured quadrilateral.
**/

private final boolean drawWideLine(
    Graphics g,
    int width,
    int x1, int y1, int z1,
    int x2, int y2, int z2,
    int[] pixels, int bufWidth,
    int originX, int originY,
    int[][] zBuffer,
    Color c)

{ // begin method drawWideLine
    // Width 1 draws nothing and returns false; drawLine sends widths below 3 to the thin-line
    // path.
    if (width == 1)
        return false;
    double half = width/2.0;
    double dx = x2 - x1;
    // dy is y1 - y2 because screen y grows downward, which makes the corner offset perpendicular
    // to the line. (0,0)-(10,0) at width 4 gives corners (0,2), (10,2), (10,-2), (0,-2); a
    // vertical line is offset in x instead.
    double dy = y1 - y2;
    double angle;
    if (x1 == x2)
        angle = 0.0;
    else
        angle = Math.atan(dy/dx) - Math.PI/2;
    // Offsets truncate toward zero, so width 3 offsets each side by 1.
    int offX = (int)(half*Math.cos(angle));
    int offY = (int)(half*Math.sin(angle));
    int[] xs = {x1 + offX, x2 + offX, x2 - offX, x1 - offX};
    int[] ys = {y1 - offY, y2 - offY, y2 + offY, y1 + offY};
    int[] zs = {z1, z2, z2, z1};
    double minV = TraceGroup.minValue;
    double maxV = TraceGroup.maxValue;
    double range = 1.0;
    if (maxV - minV != 0.0)
        range = maxV - minV;
    int corners = 4;
    PdVector[] texCoords = PdVector.resizeVectors(null, corners, 3);
    // All corners point at the last texel. The third coordinate is depth normalised over the
    // TraceGroup range and is read as brightness, with the range set to 1 when it is empty.
    for (int k = 0; k < corners; k++)
    { // begin for k
        texCoords[k].data[0] = textureWidth - 1.0;
        texCoords[k].data[1] = textureHeight - 1.0;
        texCoords[k].setAt(2, (zs[k] - minV)/range);
    } // end for k
    drawTexturedPolygon(g, xs, ys, zs, corners, c, texCoords);
    return true;
} // end method drawWideLine

/**
Set a flag of a point in this view and in its container.
@param i point index.
@param flag flag to set.
**/

public final void setPointFlag(int i, int flag)

{ // begin method setPointFlag
    points[i].setFlag(flag);
    container.setItemFlag(i, flag);
} // end method setPointFlag

private final void drawBresenhamLine(
    int x1, int y1, int z1,
    int x2, int y2, int z2,
    int[] pixels, int bufWidth,
    int originX, int originY,
    int[][] zBuffer,
    Color c)

{ // begin method drawBresenhamLine
    // A null c draws in fillArgb. The end pixel (x2, y2) is not plotted, since the next edge of a
    // closed outline starts there, and a zero-length line plots nothing.
    int rgb = (c == null) ? fillArgb : c.getRGB();
    int dx = x2 - x1;
    int dy = y2 - y1;
    double dz = z2 - z1;
    int x = x1;
    int y = y1;
    double z = z1;
    int stepX = 1;
    int stepY = 1;
    if (dx < 0)
    {
        dx = -dx;
        stepX = -1;
    }
    if (dy < 0)
    {
        dy = -dy;
        stepY = -1;
    }
    // Ties where |dx| equals |dy| take this branch. Example: (0,0) to (4,2) plots (0,0), (1,0),
    // (2,1), (3,1).
    if (Math.abs(dx) >= Math.abs(dy))
    { // begin if mostly horizontal
        double zStep = dz/Math.abs(dx);
        int error = 2*dy - dx;
        int incStraight = 2*dy;
        int incDiagonal = 2*(dy - dx);
        while (x != x2)
        {
            plotPixel(x, y, pixels, bufWidth, originX, originY, zBuffer, rgb, z);
            x += stepX;
            z += zStep;
            if (error <= 0)
            {
                error += incStraight;
                continue;
            }
            error += incDiagonal;
            y += stepY;
        }
        return;
    } // end if mostly horizontal
    double zStep = dz/Math.abs(dy);
    int error = 2*dx - dy;
    int incStraight = 2*dx;
    int incDiagonal = 2*(dx - dy);
    while (y != y2)
    {
        plotPixel(x, y, pixels, bufWidth, originX, originY, zBuffer, rgb, z);
        y += stepY;
        z += zStep;
        if (error <= 0)
        {
            error += incStraight;
            continue;
        }
        error += incDiagonal;
        x += stepX;
    }
} // end method drawBresenhamLine

private final void plotPixel(
    int x, int y,
    int[] pixels, int bufWidth,
    int originX, int originY,
    int[][] zBuffer,
    int rgb,
    double depth)

{ // begin method plotPixel
    // x and y are canvas coordinates. They are checked against zBuffer (excluding its last row),
    // but the write goes to buffer position (x - originX, y - originY), so the buffer must cover
    // the point.
    if ((y >= 0) && (y < zBuffer.length - 1) && (x >= 0) && (x < zBuffer[0].length))
    {
        // A pixel at equal depth is overwritten; only a strictly smaller depth loses.
        if ((int)depth < zBuffer[y][x])
            return;
        int color = rgb;
        if (shading && applyFog)
        { // begin if fogged shading
            double level = this.lightLevel;
            // Outside polygon mode, brightness comes from depth over the TraceGroup range: min 0,
            // max 200, depth 50 give 0.25. A zero range counts as 1.
            if (!inPolygonMode)
            {
                double minV = TraceGroup.minValue;
                double maxV = TraceGroup.maxValue;
                double range = 1.0;
                if (maxV - minV != 0.0)
                    range = maxV - minV;
                level = (depth - minV)/range;
            }
            int red = (int)(((color & 0xff0000) >> 16)*level);
            int green = (int)(((color & 0xff00) >> 8)*level);
            int blue = (int)((color & 0xff)*level);
            int fog = (int)(fogBrightness*(1.0 - level));
            int shaded = (red + fog) << 16 | (green + fog) << 8 | (blue + fog);
            if (useAlpha)
                color = alphaMask | shaded;
            else
                color = 0xff000000 | shaded;
        } // end if fogged shading
        else if (!shading && useAlpha)
            color = alphaMask | color & 0xffffff;
        pixels[(y - originY)*bufWidth + (x - originX)] = color;
        zBuffer[y][x] = (int)depth;
    }
} // end method plotPixel

/**
Draw the offset vector of a face from its center.
**/

private final void drawFaceVector(Graphics g, int face, int count, int[] x, int[] y, int[] z)

{ // begin method drawFaceVector
    averageIntCoords(centerCoords, faceIndices[face], projectedPoints, 3);
    Color c;
    if (shading)
        c = ColorKit.shade(faceVectorColor, lightLevel);
    else
        c = faceVectorColor;
    drawVector(g, (int)arrowSize,
        (int)centerCoords[0], (int)centerCoords[1], (int)centerCoords[2],
        faceCenters[face].data[0], faceCenters[face].data[1], faceCenters[face].data[2],
        showHeads, c);
} // end method drawFaceVector

/**
Add a polygon to this view and to its container.
@param polygon vertex indices.
**/

public final int addPolygon(IntVector polygon)

{ // begin method addPolygon
    super.appendPolygon(polygon);
    return container.appendPolygon(polygon);
} // end method addPolygon

/**
Clip a face against the near and far clip planes.
Returns the vertex count of the clipped polygon.
**/

private final int clipPolygon(
    int face,
    int count,
    int[] outX, int[] outY, int[] outZ,
    int[] projInd,
    PdVector[] texOut,
    PdVector[] texIn)

{ // begin method clipPolygon
    // Each vertex is classed by depth against nearClip and farClip. Every edge adds its first
    // vertex if that vertex is inside, plus one crossing point per plane it crosses. An edge can
    // add two vertices, so the output arrays need room for 2*count entries; crossing points get
    // projInd -1.
    int below = -2;
    int above = -1;
    int inside = 1;
    double[] ratios = null;
    int outCount = 0;
    for (int k = 0; k < count; k++)
    { // begin for each edge
        int first = k;
        int second = (k + 1) % count;
        int firstInd = faceIndices[face].data[first];
        int secondInd = faceIndices[face].data[second];
        int[] p0 = projectedPoints[firstInd].data;
        int[] p1 = projectedPoints[secondInd].data;
        int state0 = inside;
        int state1 = inside;
        if (p0[2] < nearClip) state0 = below;
        if (p0[2] > farClip) state0 = above;
        if (p1[2] < nearClip) state1 = below;
        if (p1[2] > farClip) state1 = above;
        // The clipped flag is only ever set here, never cleared, so callers reset it before
        // clipping.
        if ((state0 != inside) || (state1 != inside))
            clipped = true;
        // Edges with both ends beyond the same plane add nothing.
        if (((state0 != below) || (state1 != below)) &&
            ((state0 != above) || (state1 != above)))
        { // begin if edge not fully outside
            if (state0 == inside)
            {
                if (k < count)
                {
                    outX[outCount] = p0[0];
                    outY[outCount] = p0[1];
                    outZ[outCount] = p0[2];
                    if (texIn != null)
                        texOut[outCount].copyFrom(texIn[k]);
                    projInd[outCount] = firstInd;
                    outCount++;
                }
                if (state1 == inside)
                    continue;
            }
            if (ratios == null)
                ratios = new double[2];
            double x0 = p0[0];
            double y0 = p0[1];
            double z0 = p0[2];
            double x1 = p1[0];
            double y1 = p1[1];
            double z1 = p1[2];
            PdVector tex0 = null;
            PdVector tex1 = null;
            if (texIn != null)
            {
                tex0 = texIn[first];
                tex1 = texIn[second];
            }
            int crossings = 1;
            // The ratio t = (z0 - plane)/(z0 - z1) places the crossing along the edge: z0 10, z1
            // -10, nearClip 0 give t 0.5, the midpoint. z0 never equals z1 here, because the two
            // ends lie on different sides of the plane.
            if ((state0 == inside) && (state1 == below) || (state0 == below) && (state1 == inside))
                ratios[0] = (z0 - nearClip)/(z0 - z1);
            else if ((state0 == inside) && (state1 == above) || (state0 == above) && (state1 == inside))
                ratios[0] = (z0 - farClip)/(z0 - z1);
            else if ((state0 == below) && (state1 == above))
            {
                // An edge crossing both planes yields two points, stored in order along the edge.
                ratios[0] = (z0 - nearClip)/(z0 - z1);
                ratios[1] = (z0 - farClip)/(z0 - z1);
                crossings = 2;
            }
            else if ((state0 == above) && (state1 == below))
            {
                ratios[0] = (z0 - farClip)/(z0 - z1);
                ratios[1] = (z0 - nearClip)/(z0 - z1);
                crossings = 2;
            }
            for (int c = 0; c < crossings; c++)
            { // begin for each crossing
                outX[outCount] = (int)((1.0 - ratios[c])*x0 + ratios[c]*x1);
                outY[outCount] = (int)((1.0 - ratios[c])*y0 + ratios[c]*y1);
                outZ[outCount] = (int)((1.0 - ratios[c])*z0 + ratios[c]*z1);
                // Texture coordinates are interpolated with the same ratio, the third one only
                // when it exists. The texOut entries must already be allocated.
                if (texIn != null)
                {
                    texOut[outCount].data[0] = (1.0 - ratios[c])*tex0.data[0] + ratios[c]*tex1.data[0];
                    texOut[outCount].data[1] = (1.0 - ratios[c])*tex0.data[1] + ratios[c]*tex1.data[1];
                    if (tex0.data.length > 2)
                        texOut[outCount].data[2] = (1.0 - ratios[c])*tex0.data[2] + ratios[c]*tex1.data[2];
                }
                projInd[outCount] = -1;
                outCount++;
            } // end for each crossing
        } // end if edge not fully outside
    } // end for each edge
    return outCount;
} // end method clipPolygon

/**
Draw a point with its offset vector, data set vectors and name.
@param g graphics context.
@param ind point index.
**/

private final void drawPoint(Graphics g, int ind)

{ // begin method drawPoint
    // Points with flag 2 are never drawn.
    if (points[ind].hasFlag(2))
        return;
    if (clipEnabled &&
        ((projectedPoints[ind].data[2] < nearClip) || (projectedPoints[ind].data[2] > farClip)))
        return;
    if (showOffsetPoints)
    { // begin if showOffsetPoints
        Color c;
        if (shading && !pixelMode)
            c = ColorKit.shade(offsetColor, lightLevel);
        else
            c = offsetColor;
        drawVector(g, (int)offsetArrowWidth,
            projectedPoints[ind].data[0], projectedPoints[ind].data[1], projectedPoints[ind].data[2],
            offsetPoints[ind].data[0], offsetPoints[ind].data[1], offsetPoints[ind].data[2],
            offsetArrows, c);
    } // end if showOffsetPoints
    if (showDataSets)
    { // begin if showDataSets
        for (int set = 0; set < dataSetCount; set++)
        {
            if (!dataSetVisible[set])
            {
                Color c = null;
                if (!monochrome)
                    c = dataSetColors[set];
                drawVector(g, (int)dataSetWeight[set],
                    projectedPoints[ind].data[0], projectedPoints[ind].data[1], projectedPoints[ind].data[2],
                    setProjectedPoints[set][ind].data[0], setProjectedPoints[set][ind].data[1],
                    setProjectedPoints[set][ind].data[2],
                    showLabels, c);
            }
        }
    } // end if showDataSets
    int width = (int)pointSize;
    Color c;
    // Flag 1 marks selection. Selected points are drawn at twice pointSize even when showPoints is
    // off.
    if (highlightSelectedPoints && hasSelectedPoints && points[ind].hasFlag(1))
    { // begin if highlighted
        width = (int)(2.0*pointSize);
        c = selectedPointColor;
    } // end if highlighted
    else
    { // begin else not highlighted
        if (!showPoints)
            return;
        if (useItemColors && (pointPalette != null))
            c = pointPalette[ind];
        else
            c = pointColor;
        if (shading)
            c = ColorKit.shade(c, lightLevel);
    } // end else not highlighted
    // radius is width*scale, so pointSize 3 at scale 1 gives a 6-pixel circle.
    int radius = width*scale;
    int x = projectedPoints[ind].data[0];
    int y = projectedPoints[ind].data[1];
    boolean visible = true;
    if (pixelMode)
    { // begin hide points behind drawn pixels
        int[][] zBuffer = ((ViewerCanvas) source).zBuffer;
        // A point is hidden only when the stored depth exceeds its own by more than 50; nearer
        // surfaces within that margin do not hide it.
        if ((y >= 0) && (y < zBuffer.length) && (x >= 0) && (x < zBuffer[0].length) &&
            (zBuffer[y][x] > projectedPoints[ind].data[2] + 50))
            visible = false;
    } // end hide points behind drawn pixels
    if (visible)
    {
        g.setColor(c);
        g.fillOval(x - radius, y - radius, 2*radius, 2*radius);
        g.setColor(Color.black);
        g.drawOval(x - radius, y - radius, 2*radius, 2*radius);
    }
    if (showItemNames || showPointNames)
    { // begin if showing names
        String s = points[ind].name;
        if ((s == null) && autoNames)
            s = String.valueOf(ind);
        if (s != null)
        {
            // fontSettings entry: [0] and [1] offset the text, [2] == 1 aligns its right end, and
            // [3] selects the font. Example: offset 4, point width 3, right-aligned text 14 wide
            // shift x by 4 - 17 = -13.
            int[] labelStyle = fontSettings[0].data;
            if (g.getFont() != AppConfig.getFont(labelStyle[3]))
                g.setFont(AppConfig.getFont(labelStyle[3]));
            int shift;
            if (labelStyle[2] == 1)
                shift = g.getFontMetrics().stringWidth(s) + width;
            else
                shift = -width;
            g.drawString(s, x + (labelStyle[0] - shift)*scale, y + labelStyle[1]*scale);
        }
    } // end if showing names
} // end method drawPoint

/**
Set arrow size.
@param w value to set.
**/

public final void setArrowSize(double w)

{ // begin method setArrowSize
    // Uses the same 2w - 1 mapping as setVectorWidth.
    this.arrowSize = w;
    if (this.arrowSize > 1.0)
        this.arrowSize = 2.0*w - 1.0;
} // end method setArrowSize

/**
Set polygon line width.
@param w value to set.
**/

public final void setLineWidth(double w)

{ // begin method setLineWidth
    this.lineWidth = w;
    if (this.lineWidth > 1.0)
        this.lineWidth = 2.0*w - 1.0;
} // end method setLineWidth

/**
Set width of offset point vectors.
@param w value to set.
**/

public final void setOffsetArrowWidth(double w)

{ // begin method setOffsetArrowWidth
    this.offsetArrowWidth = w;
    if (this.offsetArrowWidth > 1.0)
        this.offsetArrowWidth = 2.0*w - 1.0;
} // end method setOffsetArrowWidth

/**
Clear a flag of a point in this view and in its container.
@param i point index.
@param flag flag to clear.
**/

public final void clearPointFlag(int i, int flag)

{ // begin method clearPointFlag
    points[i].clearFlag(flag);
    container.clearItemFlag(i, flag);
} // end method clearPointFlag

/**
Set visibility of this view and its container.
@param visible new state.
**/

public final void setVisible(boolean visible)

{ // begin method setVisible
    super.setVisible(visible);
    // The container is told only when its state differs.
    if ((container != null) && (container.isVisible() != visible))
        container.setVisible(visible);
} // end method setVisible

/**
Select a data set, adding it if new. Null removes all data sets.
@param set data set object.
@return index of the data set, or -1.
**/

public final int selectDataSet(Object set)

{ // begin method selectDataSet
    if (set == null)
    { // begin remove all
        dataSets = null;
        dataSetVertices = null;
        dataSetVisible = null;
        setProjectedPoints = null;
        currentSet = -1;
        dataSetCount = 0;
        return -1;
    } // end remove all
    if (dataSets == null)
    { // begin create lists
        dataSets = new Vector();
        dataSetVertices = new PdVector[1][];
        dataSetVisible = new boolean[1];
        dataSetVisible[0] = false;
        setProjectedPoints = new IntVector[1][];
    } // end create lists
    // Sets are matched with Vector.indexOf, which compares with equals.
    currentSet = dataSets.indexOf(set);
    if (currentSet == -1)
    { // begin add data set
        // A new set gets a null vector array, a false dataSetVisible entry and grown colour,
        // offset and weight arrays; setDataSetPoints fills its vectors.
        dataSetCount++;
        dataSets.addElement(set);
        currentSet = dataSets.indexOf(set);
        int oldLength = dataSetVertices.length;
        int newLength = oldLength + 1;
        PdVector[][] vertices = new PdVector[newLength][];
        for (int k = 0; k < oldLength; k++)
            vertices[k] = dataSetVertices[k];
        vertices[oldLength] = null;
        dataSetVertices = vertices;
        dataSetVisible = ArrayUtil.resize(dataSetVisible, newLength);
        dataSetVisible[oldLength] = false;
        IntVector[][] projected = new IntVector[newLength][];
        for (int k = 0; k < oldLength; k++)
            projected[k] = setProjectedPoints[k];
        projected[oldLength] = null;
        setProjectedPoints = projected;
        dataSetColors = ColorKit.resize(dataSetColors, dataSets.size());
        dataSetOffset = ArrayUtil.resize(dataSetOffset, dataSets.size());
        dataSetWeight = ArrayUtil.resize(dataSetWeight, dataSets.size());
    } // end add data set
    return currentSet;
} // end method selectDataSet

// clipSegment: clip a polyline segment against the near and far
// clipping planes.
// Input:
//  ind: polyline index.
//  start: index of the first segment vertex in the polyline.
// Output:
//  outX, outY, outZ: endpoints of possibly clipped segment.
//  projInd: indices into projectedPoints, -1 for clipped endpoints.
//  returns the endpoint count.

private final int clipSegment(
    int ind,
    int start,
    int[] outX,
    int[] outY,
    int[] outZ,
    int[] projInd)

{ // begin method clipSegment
// Declarations
    double x0 = 0, y0 = 0, z0 = 0, x1 = 0, y1 = 0, z1 = 0;
    // Returns 2 when at least one endpoint lies within nearClip..farClip, else 0. The crossing
    // point goes on the side of the clipped endpoint, so the output keeps the segment's direction.
    int outInd = 0;
    int state = 0;

// for each vertex

    for (int k = 0; k < 2; k++)
    { // begin for k
        int j = polylines[ind].data[start + k];
        if (!(projectedPoints[j].data[2] < nearClip) &&
            !(projectedPoints[j].data[2] > farClip))
        { // begin if not clipped
            x0 = projectedPoints[j].data[0];
            y0 = projectedPoints[j].data[1];
            z0 = projectedPoints[j].data[2];
            if (state == -1)
            { // begin if previous vertex was clipped
                double m;
                // m is measured from the kept vertex (x0, y0, z0) toward the clipped one: z0 5, z1
                // -5, nearClip 0 give m 0.5.
                if (z1 < nearClip)
                    m = (z0 - nearClip)/(z0 - z1);
                else
                    m = (z0 - farClip)/(z0 - z1);
                outX[outInd] = (int)((1.0 - m)*x0 + m*x1);
                outY[outInd] = (int)((1.0 - m)*y0 + m*y1);
                outZ[outInd] = (int)((1.0 - m)*z0 + m*z1);
                projInd[outInd] = -1;
                outInd++;
            } // end if previous vertex was clipped
            outX[outInd] = projectedPoints[j].data[0];
            outY[outInd] = projectedPoints[j].data[1];
            outZ[outInd] = projectedPoints[j].data[2];
            projInd[outInd] = j;
            outInd++;
            state = 1;
        } // end if not clipped
        else
        { // begin if clipped
            clipped = true;
            x1 = projectedPoints[j].data[0];
            y1 = projectedPoints[j].data[1];
            z1 = projectedPoints[j].data[2];
            if (state == 1)
            { // begin if previous vertex was not clipped
                double m;
                if (z1 < nearClip)
                    m = (z0 - nearClip)/(z0 - z1);
                else
                    m = (z0 - farClip)/(z0 - z1);
                outX[outInd] = (int)((1.0 - m)*x0 + m*x1);
                outY[outInd] = (int)((1.0 - m)*y0 + m*y1);
                outZ[outInd] = (int)((1.0 - m)*z0 + m*z1);
                projInd[outInd] = -1;
                outInd++;
            } // end if previous vertex was not clipped
            state = -1;
        } // end if clipped
    } // end for k
    return outInd;

} // end method clipSegment

/**
Allocate memory for face center coordinates.
**/

public final void allocateFaceCenters()

{ // begin method allocateFaceCenters
    super.allocateFaceCenters();

    if ((faceCenters == null) || (faceCenters.length != faceCapacity))
        faceCenters = IntVector.resize(faceCenters, faceCapacity, dimensions);

} // end method allocateFaceCenters

/**
Allocate memory for offset point coordinates.
**/

public final void allocateOffsetPoints()

{ // begin method allocateOffsetPoints
    super.allocateOffsetPoints();

    if ((offsetPoints == null) || (offsetPoints.length != pointCapacity))
        offsetPoints = IntVector.resize(offsetPoints, pointCapacity, dimensions);

} // end method allocateOffsetPoints

/**
Rasterize the edges of a polygon and fill it span by span.
**/

private final void fillPolygonScanlines(
    int[] x, int[] y, int[] z,
    int count,
    int originX, int originY,
    int[] pixels, int width, int height,
    PdVector[] texCoords, int[][] zBuff)

{ // begin method fillPolygonScanlines

// find the top vertex

    int start = 0;
    // The start vertex has the smallest y, which is the topmost on screen. On a tie, the vertex
    // whose next vertex lies lower is chosen.
    int minY = y[0];
    for (int k = 1; k < count; k++)
    { // begin for k
        if ((y[k] < minY) || ((y[k] == minY) && (y[(k + 1) % count] > y[k])))
        {
            minY = y[k];
            start = k;
        }
    } // end for k
    // The top vertex is always convex, so the sign of the cross product of its two edges gives the
    // winding of the whole polygon.
    int x0 = x[start];
    int y0 = y[start];
    int x1 = x[(start + 1) % count];
    int y1 = y[(start + 1) % count];
    int x2 = x[(start - 1 + count) % count];
    int y2 = y[(start - 1 + count) % count];

// if determinant < 0, vertices are in counter clockwise order

    boolean ccw = x1*(y2 - y0) + x2*(y0 - y1) - (y2 - y1)*x0 < 0;

// rasterize each edge

    int edgeCount = 0;
    // Edges are walked from the top vertex in index order, so edgePoints runs down one side and
    // back up the other. edgePoints and edgeTexCoords must have room for the rows of all edges
    // together.
    for (int e = 0; e < count; e++)
    { // begin for each edge
        int indBeg = (start + e) % count;
        int indEnd = (indBeg + 1) % count;
        boolean leftward;
        boolean rightward;
        if (ccw)
        {
            leftward = x[indEnd] < x[indBeg];
            rightward = x[indEnd] > x[indBeg];
        }
        else
        {
            leftward = x[indEnd] > x[indBeg];
            rightward = x[indEnd] < x[indBeg];
        }
        int dx = x[indEnd] - x[indBeg];
        int dy = y[indEnd] - y[indBeg];
        int spanType;
        // The span type depends on the edge's steepness and on its direction relative to the
        // winding; rasterizeEdge turns it into per-row skip counts.
        if (Math.abs(dx) < Math.abs(dy))
        { // begin if steep edge
            if (ccw && (dx < 0) || !ccw && (dx > 0))
            {
                if (ccw && (dy < 0) || !ccw && (dy > 0))
                    spanType = SPAN_FULL;
                else
                    spanType = SPAN_LEFT_BOTTOM;
            }
            else if (ccw && (dy > 0) || !ccw && (dy < 0))
                spanType = SPAN_RIGHT_TOP;
            else
                spanType = SPAN_CROSS;
        } // end if steep edge
        else if (ccw && (dx < 0) || !ccw && (dx > 0))
        {
            if (ccw && (dy < 0) || !ccw && (dy > 0))
                spanType = SPAN_INNER;
            else
                spanType = SPAN_LEFT_TOP;
        }
        else if (ccw && (dy > 0) || !ccw && (dy < 0))
            spanType = SPAN_RIGHT_BOTTOM;
        else
            spanType = SPAN_TOP;

        edgeCount = rasterizeEdge(
            x[indBeg], y[indBeg], z[indBeg],
            x[indEnd], y[indEnd], z[indEnd],
            texCoords[indBeg], texCoords[indEnd],
            edgePoints, edgeTexCoords,
            edgeCount,
            drawWireEdges, leftward, rightward,
            ccw, spanType,
            pixels, width, originX, originY);
    } // end for each edge

    // No edge points means there is nothing to fill. Otherwise each row normally has one point on
    // each side, so rows is about half the point count: 10 points give (10 + 2)/2 = 6 rows.
    if (edgeCount == 0)
        return;

// draw spans from the left index going up and the right index going down

    int rows = (int)((edgeCount + 2)/2.0);
    int lastRow = -1;
    int left = 0;
    int right = 0;

// drop a redundant last point

    if ((edgePoints[edgeCount - 1].data[1] == edgePoints[0].data[1]) &&
        (edgePoints[edgeCount - 1].data[1] == edgePoints[edgeCount - 2].data[1]) &&
        (Math.abs(edgePoints[edgeCount - 1].data[0] - edgePoints[0].data[0]) <=
        Math.abs(edgePoints[edgeCount - 2].data[0] - edgePoints[0].data[0])))
        edgeCount--;

    // When the last point shares the first point's row, the right walk starts there, so both sides
    // begin on the top row.
    if (edgePoints[edgeCount - 1].data[1] == edgePoints[0].data[1])
        right = edgeCount - 1;

    // If the top row is horizontal, the left walk starts at point 1 unless point 0 is the nearer
    // end of that row.
    if (edgePoints[0].data[1] == edgePoints[1].data[1])
    { // begin if first edge is horizontal
        if (edgePoints[edgeCount - 1].data[1] == edgePoints[0].data[1])
        {
            if (Math.abs(edgePoints[edgeCount - 1].data[0] - edgePoints[0].data[0]) <=
                Math.abs(edgePoints[edgeCount - 1].data[0] - edgePoints[1].data[0]))
                left = 1;
        }
        else
            left = 1;
    } // end if first edge is horizontal

    for (int r = 0; r < rows; r++)
    { // begin for each row
        int skipEnd = 0;
        int skipBegin = 0;
        // Span ends are clamped to 0..width before the skip counts are applied.
        int xBegin = edgePoints[left].data[0] - originX;
        if (!drawWireEdges)
            skipBegin = edgePoints[left].data[3];
        if (xBegin >= width) xBegin = width;
        if (xBegin < 0) xBegin = 0;

        // Extra left-side points on a row already drawn are passed over without drawing.
        if (edgePoints[left].data[1] - originY <= lastRow)
            left++;
        else
        { // begin else new row
            lastRow = edgePoints[left].data[1] - originY;
            // A row outside 0..height stops the whole fill, not just that row.
            if ((lastRow < 0) || (lastRow > height))
                return;
            int zBegin = edgePoints[left].data[2];
            // The right side steps back once more when its current point lies on an earlier row.
            if (edgePoints[right].data[1] - originY < lastRow)
                right--;
            int xEnd = edgePoints[right].data[0] - originX;
            if (!drawWireEdges)
                skipEnd = edgePoints[right].data[3];
            if (xEnd >= width) xEnd = width;
            if (xEnd < 0) xEnd = 0;

            rasterizeSpan(
                pixels, width,
                xBegin, lastRow, zBegin,
                xEnd, edgePoints[right].data[1] - originY, edgePoints[right].data[2],
                edgeTexCoords[left].data, edgeTexCoords[right].data,
                zBuff, originX, originY,
                skipBegin, skipEnd);

            left++;
            // The right walk wraps from index 0 to the last point.
            if (right == 0)
                right = edgeCount - 1;
            else
                right--;
        } // end else new row
    } // end for each row

} // end method fillPolygonScanlines

/**
Project face centers moved by the face offsets and mark back faces.
@param prect transform matrix.
@param zRot oblique transform matrix.
**/

public final void updateFaces( Matrix prect, Matrix zRot)

{ // begin method updateFaces
    if ((faceCount != 0) && (faceOffsets != null) &&
        (faceOffsets.length >= faceCount))
    { // begin if faces present
        for (int i0 = 0; i0 < faceCount; i0++)
        { // begin for each face
            // The offset center is the vertex average plus faceOffsetScale times the face offset,
            // projected like a point.
            averageVertexCoords(centerCoords, faceIndices[i0], points, coordCount);
            for (int i1 = 0; i1 < coordCount; i1++)
            { // begin for i1
                tempPoint.data[i1] = centerCoords[i1] +
                    faceOffsetScale*faceOffsets[i0].data[i1];
            } // end for i1
            projectVertex(faceCenters[i0], tempPoint, prect, zRot);

        // mark faces whose offset center lies behind their vertices

            if ((!useDepthOrder) || showUnselectedFill || showSelectedFill || showGrid)
            {
                int nInd = faceIndices[i0].data.length;
                if (coordCount >= 3)
                { // begin if z coords stored
                    double z = projectedPoints[faceIndices[i0].data[0]].data[2];
                    for (int i2 = 1; i2 < nInd; i2++)
                        z += (double)projectedPoints[faceIndices[i0].data[i2]].data[2];
                    // Flag 14 is set when the projected offset center has a smaller depth than the
                    // mean of the face's vertices: mean 100 and center 90 set it. isBackFace
                    // reads this flag.
                    if (faceCenters[i0].data[2] - z/nInd < 0.0)
                        faceCenters[i0].setFlag(14);
                    else
                        faceCenters[i0].clearFlag(14);
                } // end if z coords stored
            }
        } // end for each face
        return;
    } // end if faces present
    // With no faces, or too few face offsets, face vectors are switched off.
    showFaceVectors = false;

} // end method updateFaces

/**
Project points moved by the offset vectors.
@param prect transform matrix.
@param zRot oblique transform matrix.
**/

public final void updateOffsetPoints(Matrix prect, Matrix zRot)

{ // begin method updateOffsetPoints
    // Too few offset vectors switch offset points off rather than drawing only some of them.
    if ((pointCount == 0) || (offsetVectors == null) ||
        (offsetVectors.length < pointCount))
    { // begin if no offsets
        showOffsetPoints = false;
        return;
    } // end if no offsets

    for (int i0 = 0; i0 < pointCount; i0++)
    { // begin for each point

        for (int i1 = 0; i1 < coordCount; i1++)
        { // begin for i1
            tempPoint.data[i1] = points[i0].data[i1] +
                offsetFactor*offsetVectors[i0].data[i1];

        } // end for i1
        projectVertex(offsetPoints[i0], tempPoint, prect, zRot);
    } // end for each point

} // end method updateOffsetPoints

/**
Set data set visibility flag.
@param i index of data set.
@param visible value to set.
**/

public final void setDataSetVisible(int i, boolean visible)

{
    dataSetVisible[i] = visible;
}

/**
Compute data extents.
**/

public final PdVector[] computeAxes()

{ // begin method computeAxes
    int i0 = 0;

    if (pointCount == 0)
        return null;

    PdVector.minimumOf(axisPoints[0], points, pointCount);
    PdVector.maximumOf(axisPoints[1], points, pointCount);

// zero unused components

    i0 = dimensions;
    while (--i0 >= coordCount)
    { // begin while i0 >= coordCount
        axisPoints[0].setAt(i0, 0.0);
        axisPoints[1].setAt(i0, 0.0);
    } // end while i0 >= coordCount
    return axisPoints;
} // end method computeAxes

/**
Set font settings.
@param ss value to set.
**/

public final boolean setFontSettings(IntVector[] ss)

{ // begin method setFontSettings
    // Copies ss.length entries, so fontSettings must be at least that long. Entries used: 0
    // points, 2 polyline segments, 3 faces, 5 title.
    IntVector.copyArrays(fontSettings, 0, ss, 0, ss.length);
    return true;
} // end method setFontSettings

// drawPolygon draws a polygon outline either into the pixel buffer
// or directly on the graphics context.

private final void drawPolygon(
    Graphics g,
    int width,
    int[] x, int[] y, int[] z,
    int count,
    Color c)

{ // begin method drawPolygon
    // In pixelMode the outline goes through the pixel buffer and is depth tested; otherwise it is
    // drawn directly, thin below width 3.
    if (pixelMode)
    { // begin if pixelMode
        if (width < 3)
        {
            drawPixelOutline(g, width, x, y, z, count, c);
            return;
        }
        drawPixelOutline(g, width, x, y, z, count, c);
        return;
    } // end if pixelMode
    g.setColor(c);
    if (width < 3)
    {
        g.drawPolygon(x, y, count);
        return;
    }
    PlottingKit.drawPolygonOutline(g, width, x, y, count);

} // end method drawPolygon

/**
Draw a polyline segment.
@param g graphics context.
@param item index of the segment over all polylines.
**/

private final void drawPolylineSegment(Graphics g, int item)

{ // begin method drawPolylineSegment
    int line;

// determine the polyline index and the segment index in it

    for (line = 0; line < polylineCount; line++)
    { // begin for line
        int segments = polylines[line].size() - 1;
        if (item < segments)
            break;
        item -= segments;
    } // end for line
    // An item past the last segment draws nothing.
    if (line == polylineCount)
        return;

    boolean isFirst = item == 0;
    boolean isLast = item == polylines[line].size() - 2;
    int vertCnt = 2;

    if (!clipEnabled)
    { // begin if not clipped
        for (int i0 = 0; i0 < vertCnt; i0++)
        { // begin for i0
            int v = polylines[line].data[item + i0];
            tempX[i0] = projectedPoints[v].data[0];
            tempY[i0] = projectedPoints[v].data[1];
            tempZ[i0] = projectedPoints[v].data[2];
            tempIndices[i0] = v;
        } // end for i0
    } // end if not clipped
    else
    { // begin if clipped
        clipped = false;
        // Clipped endpoints come back with tempIndices -1, which paintItem skips when drawing the
        // endpoints.
        if (clipSegment(line, item, tempX, tempY, tempZ, tempIndices) == 0)
            return;
    } // end if clipped

// select color

    int w = (int)polylineWidth;
    Color c;
    if (highlightSelectedPolylines && hasSelectedPolylines &&
        polylines[line].hasFlag(1))
    { // begin if highlight segment
        w = (int)(2.0*polylineWidth);
        c = selectedPolylineColor;
    } // end if highlight segment
    else
    { // begin else not highlight
        if (!showPolylines)
            return;
        if (showGrid)
        {
            applyFog = false;
            // The grid is drawn first, wider and 30 depth units further back, so in pixel mode the
            // line drawn next at its true depth wins the depth test.
            drawLine(g, Math.max(6, 2*(int)polylineWidth),
                tempX[0], tempY[0], tempZ[0] - 30,
                tempX[1], tempY[1], tempZ[1] - 30, gridColor);
        }
        if (usePolylinePalette && (polylinePalette != null))
            c = polylinePalette[line];
        else
            c = defaultPolylineColor;
        if (shading && !pixelMode)
            c = ColorKit.shade(c, lightLevel, fogBrightness*(1.0 - lightLevel));
    } // end else not highlight

    // applyFog turns on fog for the line itself.
    applyFog = true;
    drawLine(g, w, tempX[0], tempY[0], tempZ[0],
         tempX[1], tempY[1], tempZ[1], c);

// optionally draw last vertex arrow

    if (showEndArrow && isLast)
    {
        drawArrowHead(g, w, tempX[0], tempY[0], tempZ[0],
                 tempX[1], tempY[1], tempZ[1], false, c);
    }

// optionally draw first vertex arrow

    if (showStartArrow && isFirst)
    {
        drawArrowHead(g, w, tempX[1], tempY[1], tempZ[1],
            tempX[0], tempY[0], tempZ[0], false, c);
    }

    if ((showItemNames || showEdgeNames) &&
        (showPolylines || (highlightSelectedPolylines && hasSelectedPolylines)))
    { // begin if showItemNames or showEdgeNames
        String s = polylines[line].name;
        if ((s == null) && autoNames)
            s = String.valueOf(line) + "," + String.valueOf(item);

        if (s != null)
        { // begin if s != null
            int[] labelStyle = fontSettings[2].data;

            if (g.getFont() != AppConfig.getFont(labelStyle[3]))
                g.setFont(AppConfig.getFont(labelStyle[3]));
            int width = 0;
            if (labelStyle[2] == 1)
                width = g.getFontMetrics().stringWidth(s);
            g.drawString(s,
                (tempX[0] + tempX[1])/2 +
                    (labelStyle[0] - width)*scale,
                (tempY[0] + tempY[1])/2 + labelStyle[1]*scale);

        } // end if s != null
    } // end if showItemNames or showEdgeNames

} // end method drawPolylineSegment

/**
Set a polyline and recount segments.
@param i polyline index.
@param ls polyline vertex indices.
**/

public final boolean setPolylineAt(int i, IntVector ls)

{ // begin method setPolylineAt
    if (!super.setPolylineAt(i, ls))
        return false;

    countSegments();

    return true;
} // end method setPolylineAt

/**
Draw title of the container.
@param g graphics context.
**/

public final void drawTitle(Graphics g)

{ // begin method drawTitle
    if (!showTitle)
        return;
    String s = container.getName();
    if (s == null)
        return;

    g.setColor(Color.black);
    int[] labelStyle = fontSettings[5].data;

    if (g.getFont() != AppConfig.getFont(labelStyle[3]))
        g.setFont(AppConfig.getFont(labelStyle[3]));
    int width = 0;
    if (labelStyle[2] == 1)
        width = g.getFontMetrics().stringWidth(s);
    g.drawString(s, axisLabelPoints[1].data[0] + (labelStyle[0] - width)*scale,
        axisLabelPoints[1].data[1]);
} // end method drawTitle

/**
Attach view to its geometry.
@param source Geometry object.
**/

public final boolean attachTo(Object source)

{ // begin method attachTo
    // Only the current container is accepted; anything else returns false without registering.
    if (source != container)
        return false;

    if (container == null) return false;
    container.addObserver(this);

    if (!super.getName().startsWith(container.getName()))
        setName(container.getName() + "_Container");

    computeAxes();

// set selected points, selected polylines, selected faces

    if (highlightSelectedPoints)
    {
        // The selection flags (flag 1) are re-read from the stored items so the highlight state
        // matches them.
        hasSelectedPoints = false;
        for (int i0 = 0; i0 < pointCount; i0++)
        { // begin for i0
            if (points[i0].hasFlag(1))
            { // begin if points[i0] flagged
                hasSelectedPoints = true;
                break;
            } // end if points[i0] flagged
        } // end for i0
    }
    if (highlightSelectedPolylines)
    {
        hasSelectedPolylines = false;
        for (int i0 = 0; i0 < polylineCount; i0++)
        { // begin for i0
            if (polylines[i0].hasFlag(1))
            { // begin if flagged
                hasSelectedPolylines = true;
                break;
            } // end if flagged
        } // end for i0
    }

    if (highlightPolygons)
    {
        hasSelectedFaces = false;
        for (int i0 = 0; i0 < faceCount; i0++)
        { // begin for i0
            if (faceIndices[i0].hasFlag(1))
            { // begin if faceIndices flagged
                hasSelectedFaces = true;
                return true;
            } // end if faceIndices flagged
        } // end for i0
        return true;
    }

    return true;
} // end method attachTo

/**
Set the point count.
@param n number of points.
**/

public final void setPointCount(int n)

{ // begin method setPointCount
    // This compares against pointCapacity, so asking for the current capacity leaves the buffers
    // untouched.
    if (pointCapacity == n)
        return;

    super.setPointCount(n);
    projectedPoints = IntVector.resize(projectedPoints, n, dimensions);
    // offsetPoints is resized only when offset vectors exist.
    if (offsetVectors != null)
        offsetPoints = IntVector.resize(offsetPoints, n, dimensions);

} // end method setPointCount


private final void drawArrowHead(
    Graphics g,
    int w, int x1, int y1, int z1, int x2, int y2,
    int z2, boolean drawRay, Color drawColor)

{ // begin method drawArrowHead
    double dx = x2 - x1;
    double dy = y2 - y1;
    double dz = z2 - z1;
    // Length is measured on screen only; a segment shorter than 1 pixel gets no head.
    double lengthSq = dx*dx + dy*dy;
    double size = scale*(w + 4.0);
    if (lengthSq < 1.0) return;
    double factor;
    // atan keeps the head shorter than size. At scale 1 and w 1, size is 5: a ray of squared
    // length 50 gets a head of 5*(2/π)*(π/4) = 2.5 pixels, and a fixed head is about 4.6 pixels.
    if (drawRay)
        factor = 2.0*size/Math.PI/Math.sqrt(lengthSq)*Math.atan(lengthSq/50.0/scale/scale);
    else
        factor = 2.0*size/Math.PI/Math.sqrt(lengthSq)*Math.atan(8.0/scale/scale);

    double ax = (int)(dx*factor);
    double ay = (int)(dy*factor);
    double az = (int)(dz*factor);
    int tipZ = z2 - (int)az;
    // Each barb is the head vector reversed plus its perpendicular, so it sits at 45 degrees to
    // the shaft and is √2 times the head length.
    drawLine(g, w, x2, y2, z2, x2 + (int)(-ax + ay), y2 + (int)(-ax - ay), tipZ, drawColor);
    drawLine(g, w, x2, y2, z2, x2 + (int)(-ax - ay), y2 + (int)(ax - ay), tipZ, drawColor);

} // end method drawArrowHead

/**
Project points and compute their depth range.
**/

public final void computeDepthRange(
    Matrix prect,
    Matrix zRot)

{ // begin method computeDepthRange
    int i0 = 0;
    if (pointCount == 0) return;

    // minDepth and maxDepth are static and shared by all views. With no points they keep their
    // previous values.
    minDepth = Integer.MAX_VALUE;
    maxDepth = Integer.MIN_VALUE;

    for (i0 = 0; i0 < pointCount; i0++)
    { // begin for i0
        // This is where projectedPoints is refreshed; updateFaces and the draw methods read it
        // afterwards.
        tempPoint.copyFrom(points[i0]);
        projectVertex(projectedPoints[i0], tempPoint, prect, zRot);

        if (projectedPoints[i0].data[2] < minDepth)
            minDepth = projectedPoints[i0].data[2];
        if (projectedPoints[i0].data[2] > maxDepth)
            maxDepth = projectedPoints[i0].data[2];

    } // end for i0
} // end method computeDepthRange

/**
Draw the points of a face.
@param g graphics.
@param ind face index.
@param nPts number of face points.
@param edgeInd point indices, -1 for clipped points.
**/

private final void drawFacePoints(Graphics g,
    int ind,
    int nPts,
    int[] edgeInd)

{ // begin method drawFacePoints
    int ind1 = 0, ind2 = 0;
    for (int i0 = 0; i0 < nPts; i0++)
    { // begin for i0
        if (edgeInd[i0] != -1)
        { // begin if point not clipped
            if (useDepthOrder && depthSort && hasFaceEdges &&
                ((!clipEnabled) || (!clipped)))
            { // begin if depth sorting
            // skip points shared with faces drawn later
                ind1 = faceEdges[ind].data[(i0 - 2 + nPts) % nPts];
                // faceEdges[ind].data[j] is the face across the edge from vertex j+1 to vertex
                // j+2, so the two faces meeting at vertex i0 are entries i0-2 and i0-1. A
                // neighbour index of faceCount or more stops drawing all remaining points of this
                // face.
                ind2 = faceEdges[ind].data[(i0 - 1 + nPts) % nPts];
                if ((ind1 >= faceCount) || (ind2 >= faceCount))
                    return;
                // The point is left to any neighbour whose depth value exceeds depthThreshold.
                if (((ind1 != -1) &&
                    (depthThreshold < itemDepths.getValue(ind1))) ||
                    ((ind2 != -1) &&
                    (depthThreshold < itemDepths.getValue(ind2))))
                    continue;
            }

            drawPoint(g, edgeInd[i0]);

        } // end if point not clipped
    } // end for i0

} // end method drawFacePoints

/**
Draw the edges of a face.
@param g graphics.
@param ind face index.
@param nPts number of face points.
@param xPts x coordinates.
@param yPts y coordinates.
@param zPts z coordinates.
**/

private final void drawFaceOutline(
    Graphics g,
    int ind,
    int nPts,
    int[] xPts,
    int[] yPts,
    int[] zPts,
    PdVector[] texCoords)

{ // begin method drawFaceOutline
    Color c;

    if (showGrid && (!showFills))
    { // begin if grid without fill
        g.setColor(gridColor);
        // Without fills, the grid is drawn at least 6 pixels wide beneath the edges.
        PlottingKit.drawPolygonOutline(
            g,
            Math.max(6, (int)(2.0*lineWidth)),
            xPts, yPts, nPts, !isBackFace(ind, nPts));

    } // end if grid without fill

    c = getEdgeColor(ind);

    // draw silhouette edges wider, other edges only if showEdges

    if (showOutline && hasFaceEdges &&
        (faceOffsets != null) && (faceOffsets.length >= faceCount) &&
        ((!clipEnabled) || (!clipped)))
    { // begin if showOutline
        // Entry i0 is the edge from vertex i0+1 to vertex i0+2, the same numbering drawFacePoints
        // uses. A silhouette edge is 2*thickness + 1 wide, so thickness 1 gives 3.
        for (int i0 = 0; i0 < nPts; i0++)
        { // begin for i0
            int i1 = faceEdges[ind].data[i0];
            if (i1 < faceCount)
            {
                int i2 = (i0 + 1) % nPts;
                int i3 = (i0 + 2) % nPts;
                int w = (int)lineWidth;
                if ((i1 != -1) &&
                    (isBackFace(ind, nPts) !=
                    isBackFace(i1, nPts)))
                    w = (int)(2.0*thickness + 1.0);
                else if (!showEdges) continue;
                drawLine(g, w, xPts[i2], yPts[i2],
                    zPts[i2], xPts[i3], yPts[i3],
                    zPts[i3], c);
            }
        } // end for i0
        return;
    } // end if showOutline
    drawPolygon(g, (int)lineWidth, xPts, yPts, zPts, nPts, c);

} // end method drawFaceOutline

/**
Select points in rectangle (x,y,w,h).
@param x upper left corner.
@param y upper left corner.
@param w width.
@param h height.
**/

public final boolean selectInRectangle(int x, int y, int w, int h)

{ // begin method selectInRectangle
    Rectangle r = new Rectangle(x, y, w, h);

    for (int i0 = 0; i0 < pointCount; i0++)
    { // begin for i0
        // Rectangle.contains excludes the right and bottom edges. Matching points are added to the
        // selection, and the others keep their state.
        if (r.contains(projectedPoints[i0].data[0],
            projectedPoints[i0].data[1]))
        { // begin if projectedPoints[i0] in rectangle
            points[i0].setFlag(1);
            container.setItemFlag(i0, 1);
        } // end if projectedPoints[i0] in rectangle
    } // end for i0
    return true;
} // end method selectInRectangle

/**
Set scale of the current data set vectors.
**/

public final boolean setDataSetOffset(int index, double t)

{ // begin method setDataSetOffset

// ignore requests for a non-current set

    if (index != currentSet)
        return false;
    dataSetOffset[currentSet] = t;
    return true;
} // end method setDataSetOffset

/**
Fill a face or a triangle of it.
**/

private final void drawFaceFill(
    Graphics g,
    int ind,
    int count, // local vertex count
    int[] xs,
    int[] ys,
    int[] zs,
    PdVector[] vectors)

{ // begin method drawFaceFill
    Color fillCol;

    if (highlightPolygons && hasSelectedFaces && faceIndices[ind].hasFlag(1))
        fillCol = selectedFaceColor;
    else
    { // begin if not highlighted
        if (!showFills)
            return;
        // Normal fill colours apply unless the face has flag 14 and one of the two fill options is
        // on; then the selected fill colours are used.
        if ((!showUnselectedFill && !showSelectedFill) || !isBackFace(ind, count))
        {
            if (useFillPalette && (fillPalette != null))
                fillCol = fillPalette[ind];
            else
                fillCol = fillColor;
        }
        else if (showSelectedFill && (selectedFillColors != null))
            fillCol = selectedFillColors[ind];
        else
            fillCol = selectedFillColor;

        if (shading && !pixelMode)
            fillCol = ColorKit.shade(fillCol, lightLevel);
    } // end if not highlighted

    if ((!useVertexValues) && (!useFaceValues) && (!pixelMode))
    { // begin if no texturing
        g.setColor(fillCol);
        g.fillPolygon(xs, ys, count);
        return;
    } // end if no texturing
    // edgeArgb is set before rasterizing, so marked edge pixels take the edge colour in the same
    // pass.
    edgeArgb = getEdgeColor(ind).getRGB();
    drawTexturedPolygon(g, xs, ys, zs, count, fillCol, vectors);
} // end method drawFaceFill

/**
Draw a face with its edges, points, name, vector and data sets.
@param g graphics context.
@param faceInd face index.
**/

private final void drawFace(Graphics g, int faceInd)

{ // begin method drawFace
    int nVert = faceIndices[faceInd].data.length;

    // Without depth ordering, faces that updateFaces gave flag 14 are skipped.
    if ((!useDepthOrder) && (isBackFace(faceInd, nVert)))
        return;
    // A value mode is switched off for good when its values are missing.
    if (useVertexValues && (pointValues == null))
        useVertexValues = false;
    if (useFaceValues && (faceValues == null))
        useFaceValues = false;

    // faceVertexData holds initialCapacity entries, so a face, or its clipped output of up to
    // twice its vertex count, must fit.
    if ((useVertexValues || useFaceValues || pixelMode) &&
        (faceVertexData == null))
        faceVertexData = PdVector.resizeVectors(faceVertexData, initialCapacity, 3);

    if (!clipEnabled)
    { // begin if not clipped
        for (int i0 = 0; i0 < nVert; i0++)
        { // begin for i0
            int v1 = faceIndices[faceInd].data[i0];
            tempX[i0] = projectedPoints[v1].data[0];
            tempY[i0] = projectedPoints[v1].data[1];
            tempZ[i0] = projectedPoints[v1].data[2];
            tempIndices[i0] = v1;
        } // end for i0

        if (!useVertexValues && !useFaceValues)
        { // begin if no values
            // In pixelMode without values, all vertices point at the last texel.
            if (pixelMode)
            {
                for (int i0 = 0; i0 < nVert; i0++)
                { // begin for i0
                    faceVertexData[i0].data[0] = textureWidth - 1.0;
                    faceVertexData[i0].data[1] = textureHeight - 1.0;
                } // end for i0
            }
        } // end if no values
        else if (valueMode == 3)
        {
            // valueMode 3 uses the stored values as texel coordinates directly.
            for (int i0 = 0; i0 < nVert; i0++)
            { // begin for i0
                if (useVertexValues)
                    faceVertexData[i0].copyFrom(
                        pointValues[faceIndices[faceInd].data[i0]]);
                else if (useFaceValues)
                    faceVertexData[i0].copyFrom(
                        faceValues[faceInd][i0]);
            } // end for i0
        }
        else
        {
            for (int i0 = 0; i0 < nVert; i0++)
            { // begin for i0
                if (useVertexValues)
                    faceVertexData[i0].copyFrom(
                        pointValues[faceIndices[faceInd].data[i0]]);
                else if (useFaceValues)
                    faceVertexData[i0].copyFrom(
                            faceValues[faceInd][i0]);
                // Other modes scale values in 0..1 to texels: 0.5 on a 256-wide texture gives
                // 127.5.
                faceVertexData[i0].data[0] *= textureWidth - 1.0;
                faceVertexData[i0].data[1] *= textureHeight - 1.0;
            } // end for i0
        }
    } // end if not clipped
    else
    { // begin if clipped
        clipped = false;
        if (useVertexValues)
        { // begin if values on vertices
            // tempValues only gathers the vertex values in face order for clipPolygon; the
            // interpolated results land in faceVertexData.
            PdVector[] tempValues = new PdVector[nVert];
            for (int i0 = 0; i0 < nVert; i0++)
                tempValues[i0] = pointValues[faceIndices[faceInd].data[i0]];
            nVert = clipPolygon(faceInd, nVert, tempX, tempY, tempZ,
                tempIndices, faceVertexData, tempValues);
        } // end if values on vertices
        else if (useFaceValues)
        { // begin if face values present
            nVert = clipPolygon(faceInd, nVert, tempX, tempY, tempZ,
                tempIndices, faceVertexData, faceValues[faceInd]);
        } // end if face values present
        else
            nVert = clipPolygon(faceInd, nVert, tempX, tempY, tempZ,
                tempIndices, null, null);

        if (useVertexValues || useFaceValues)
        { // begin if color or value interpolation
            for (int i0 = 0; i0 < nVert; i0++)
            { // begin for i0
                if (useVertexValues || useFaceValues)
                {
                    // After clipping, the first two components are scaled to texels in every value
                    // mode.
                    faceVertexData[i0].data[0] *= textureWidth - 1.0;
                    faceVertexData[i0].data[1] *= textureHeight - 1.0;
                }
            } // end for i0
        } // end if color or value interpolation

// return if no vertices left after clipping
        if (nVert == 0)
            return;
    } // end if clipped

    if (useVertexValues || useFaceValues || pixelMode)
    { // begin if textures or color
    // map depth into the brightness coordinate
        double minV = TraceGroup.minValue;
        double maxV = TraceGroup.maxValue;
        double range = 1.0;
        if (maxV - minV != 0.0)
            range = maxV - minV;
        for (int i0 = 0; i0 < nVert; i0++)
        { // begin for i0
            // Stores the square root of normalised depth: min 0, max 100, z 25 give 0.5.
            // rasterizeSpan reads it per pixel as lightLevel.
            faceVertexData[i0].setAt(
                2, Math.sqrt((tempZ[i0] - minV)/range));
        } // end for i0
    } // end if textures or color

// set flags for the fill pass

    fillPolygons = showFills || (highlightPolygons && hasSelectedFaces);
    // In the fill pass, drawWireEdges lets rasterizeSpan paint marked edge pixels with edgeArgb,
    // so the edges come out of the fill itself.
    drawWireEdges = showEdges || showOutline || (highlightEdges && highlightEnabled);
    frontPass = false;
    applyFog = false;

    if (showFills || (highlightPolygons && hasSelectedFaces))
    { // begin if filling
        // Polygons with up to 4 vertices are filled in one call. Larger ones in texture or pixel
        // mode are split into nVert - 2 triangles.
        if ((useVertexValues || useFaceValues || pixelMode) && (nVert > 4))
        { // begin split into triangles
            triangulation = triangulatePolygon(
                tempX, tempY, tempZ, nVert);
            for (int i0 = 0; i0 < nVert - 2; i0++)
            { // begin for i0
                for (int i1 = 0; i1 < 3; i1++)
                { // begin for i1
                    triX[i1] = tempX[triangulation[i0][i1]];
                    triY[i1] = tempY[triangulation[i0][i1]];
                    triZ[i1] = tempZ[triangulation[i0][i1]];
                    triData[i1] = faceVertexData[triangulation[i0][i1]];
                } // end for i1
                drawFaceFill(g, faceInd, 3, triX, triY, triZ, triData);
            } // end for i0
        } // end split into triangles
        else
            drawFaceFill(g, faceInd, nVert, tempX, tempY, tempZ, faceVertexData);
    } // end if filling

// set flags for the edge pass

    fillPolygons = true;
    drawWireEdges = false;
    frontPass = true;

    // Separate edge drawing is skipped when the fill pass already drew the edges: texture or pixel
    // mode, line width below 2, fills on, and no outline.
    if ((showEdges || showOutline || (highlightEdges && highlightEnabled)) &&
        ((!useVertexValues && !useFaceValues && !pixelMode) ||
        !(lineWidth < 2.0) || !showFills || showOutline))
    { // begin if drawing edges
        // Fog is applied to edges only when there is no fill.
        applyFog = !showFills;
        drawFaceOutline(g, faceInd, nVert, tempX, tempY, tempZ, faceVertexData);
    } // end if drawing edges
    applyFog = false;

    if (showBorders && ((!clipEnabled) || (!clipped)))
        drawBorderEdges(g, faceInd, nVert, tempX, tempY, tempZ);

// optionally show points of the face

    if (!drawPoints && (showPoints || (highlightSelectedPoints && hasSelectedPoints) ||
        showOffsetPoints || showDataSets))
        drawFacePoints(g, faceInd, nVert, tempIndices);

// optionally show name

    if ((showItemNames || showFaceNames) &&
        (showFills || (highlightPolygons && hasSelectedFaces)))
    { // begin if showing face name
        int avgX = 0;
        int avgY = 0;

        // The name is placed at the integer mean of the screen vertices; nVert > 0 is checked
        // below before dividing.
        for (int v = nVert - 1; v >= 0; v--)
        { // begin for v
            avgX += tempX[v];
            avgY += tempY[v];
        } // end for v
        g.setColor(Color.orange);
        String s = faceIndices[faceInd].name;
        if ((s == null) && autoNames)
            s = String.valueOf(faceInd);

        if ((s != null) && (nVert > 0))
        { // begin if s != null
            int[] labelStyle = fontSettings[3].data;

            if (g.getFont() != AppConfig.getFont(labelStyle[3]))
                g.setFont(AppConfig.getFont(labelStyle[3]));
            int width = 0;
            if (labelStyle[2] == 1)
                width = g.getFontMetrics().stringWidth(s);
            g.drawString(s,
                avgX/nVert + (labelStyle[0] - width)*scale,
                avgY/nVert + labelStyle[1]*scale);
        } // end if s != null
    } // end if showing face name

// optionally show face vector

    if (showFaceVectors)
        drawFaceVector(g, faceInd, nVert, tempX, tempY, tempZ);

// optionally draw data set vectors of the face

    if (showDataSets)
        drawDataSetPoints(g, faceInd, nVert, tempX, tempY, tempZ, tempIndices);

} // end method drawFace

/**
Set data set weight.
@param i index of data to be set.
@param t value to set.
**/

public final boolean setDataSetWeight(int i, double t)

{ // begin method setDataSetWeight
// ignore requests for a non-current set

    if (i != currentSet)
        return false;
    dataSetWeight[currentSet] = t;
    if (dataSetWeight[currentSet] > 1.0)
        dataSetWeight[currentSet] = 2.0*t - 1.0;

    return true;
} // end method setDataSetWeight

/**
Set point coordinates in this view and in its container.
@param i point index.
@param ls coordinate values.
**/

public final boolean movePoint(int i, PdVector ls)

{ // begin method movePoint
    super.setPointAt(i, ls);
    return container.setPointAt(i, ls);

} // end method movePoint

/**
Deselect a point.
@param i point index.
**/

public final int deselectItem(int i)

{ // begin method deselectItem
    if ((i >= 0) && (i < pointCount))
    { // begin deselect point
        points[i].clearFlag(1);
        container.clearItemFlag(i, 1);
    } // end deselect point
    // selectedIndex is cleared and -1 returned even when i is out of range.
    selectedIndex = -1;
    return -1;

} // end method deselectItem

/**
Select the point at a pixel location.
@param x pixel x coordinate.
@param y pixel y coordinate.
**/

public final int selectItemAt(int x, int y)

{ // begin method selectItemAt

    Rectangle r = new Rectangle();
    for (int i0 = 0; i0 < pointCount; i0++)
    { // begin for i0
        // The hit box is 7 by 7 pixels centred on the point. The lowest matching index wins, and
        // only that point is selected.
        r.setBounds(projectedPoints[i0].data[0] - 3,
            projectedPoints[i0].data[1] - 3, 7, 7);
        if (r.contains(x, y))
        { // begin if r contains x,y
            points[i0].setFlag(1);
            container.setItemFlag(i0, 1);
            hasSelectedPoints = true;
            selectedIndex = i0;
            return selectedIndex;
        } // end if r contains x,y
    } // end for i0
    return -1;
} // end method selectItemAt

/**
Project points moved by the data set vectors.
@param prect transform matrix.
@param zRot oblique transform matrix.
**/

public final void updateDataSets( Matrix prect, Matrix zRot)

{ // begin method updateDataSets
    if ((pointCount == 0) || (dataSetCount == 0))
    { // begin if no data sets
        showDataSets = false;
        return;
    } // end if no data sets

// for each data set

    for (int i0 = 0; i0 < dataSetCount; i0++)
    { // begin for each data set
        // A set whose dataSetVisible entry is false carries one vector per point, added to that
        // point. When the entry is true it carries one per face, added to the face's vertex
        // average, and drawDataSetPoints draws it; its arrays must then hold faceCount entries.
        if (!dataSetVisible[i0])
        { // begin for points

            for (int i1 = 0; i1 < pointCount; i1++)
            { // begin for i1
                for (int i2 = 0; i2 < coordCount; i2++)
                { // begin for i2
                    tempPoint.data[i2] = points[i1].data[i2] +
                        dataSetOffset[i0]*dataSetVertices[i0][i1].data[i2];

                } // end for i2
                projectVertex(setProjectedPoints[i0][i1],
                    tempPoint, prect, zRot);
            } // end for i1
        } // end for points
        else
        { // begin else for faces

            for (int i1 = 0; i1 < faceCount; i1++)
            { // begin for i1

            // average vertices

                averageVertexCoords(centerCoords,
                    faceIndices[i1], points, coordCount);
                for (int i2 = 0; i2 < coordCount; i2++)
                { // begin for i2
                    tempPoint.data[i2] = centerCoords[i2] +
                        dataSetOffset[i0]*dataSetVertices[i0][i1].data[i2];
                } // end for i2
                projectVertex(setProjectedPoints[i0][i1],
                    tempPoint, prect, zRot);
            } // end for i1
        } // end else for faces
    } // end for each data set

} // end method updateDataSets

/**
Reset view to default values.
**/

public final void resetState()

{ // begin method resetState
    super.resetState();

// view booleans

    drawPoints = true;
    drawFaces = true;
    hasFaceEdges = false;

    useAlpha = false;
    alphaMask = 255;
    showLabels = false;

    monochrome = false;
    hasSelectedPoints = false;
    hasSelectedPolylines = false;
    highlightEnabled = false;
    hasSelectedFaces = false;

// buffers

    projectedPoints = null;
    offsetPoints = null;
    faceCenters =  null;
    setProjectedPoints = null;

// defaults

    axisPoints = PdVector.resizeVectors(axisPoints, 2, dimensions);
    // The axes default to -1..1 until computeAxes runs with points.
    axisPoints[0].fill(-1.0);
    axisPoints[1].fill(1.0);
    axisLabelPoints = IntVector.resize(axisLabelPoints, 2, dimensions);

    zeroOffset = new PdVector(coordCount);
    zeroOffset.fill(0.0);

    centerCoords = new double[Math.max(3, coordCount)];

} // end method resetState

private final void drawDataSetPoints(Graphics g,
    int ind,
    int nPts,
    int[] x,
    int[] y,
    int[] z,
    int[] edgeInd)

{ // begin method drawDataSetPoints
    for (int i0 = 0; i0 < dataSetCount; i0++)
    { // begin for i0
        if (dataSetVisible[i0])
        { // begin if data set on faces
            Color c = null;
            // In monochrome, c stays null; drawLine then keeps the current Graphics colour, or
            // fillArgb in pixelMode.
            if (!monochrome)
                c = dataSetColors[i0];

            averageIntCoords(centerCoords,
                faceIndices[ind], projectedPoints, 3);

            drawVector(g, (int)dataSetWeight[i0],
                (int)centerCoords[0],
                (int)centerCoords[1],
                (int)centerCoords[2],
                setProjectedPoints[i0][ind].data[0],
                setProjectedPoints[i0][ind].data[1],
                setProjectedPoints[i0][ind].data[2],
                showLabels, c);

        } // end if data set on faces
    } // end for i0

} // end method drawDataSetPoints

/**
Set container for this view.
@param cont container for this view.
**/

public final void setContainer(Geometry cont)

{ // begin method setContainer
    // null is ignored and the previous container is kept.
    if (cont == null)
        return;

    container = cont;
    setName(cont.getName() + "_Container");
    attachTo(container);

} // end method setContainer

/**
Get container for this view.
**/

public final Geometry getContainer()

{ // begin method getContainer
    return container;
} // end method getContainer

/**
Take the points, faces, polylines, colours and show flags of the container
and read its selection again.
@param object updated object.
**/

public final boolean update(Object object)

{ // begin method update
    // Only a BasePlot container holds data to take; other objects go the default way.
    if ((object != container) || !(container instanceof BasePlot))
        return super.update(object);
    BasePlot plot = (BasePlot) container;
    plot.writeState(this);

// the data is shared, so edits of a point reach the container

    points = plot.points;
    pointCount = plot.pointCount;
    pointCapacity = plot.pointCapacity;
    faceIndices = plot.faceIndices;
    faceCount = plot.faceCount;
    faceCapacity = plot.faceCapacity;
    faceEdges = plot.faceEdges;
    setPolylines(plot.polylines);
    projectedPoints = IntVector.resize(projectedPoints, pointCount, dimensions);

// colours, sizes and show flags

    pointColor = plot.pointColor;
    edgeColor = plot.edgeColor;
    fillColor = plot.fillColor;
    defaultPolylineColor = plot.defaultPolylineColor;
    selectedPointColor = plot.selectedPointColor;
    pointPalette = plot.pointPalette;
    fillPalette = plot.fillPalette;
    polylinePalette = plot.polylinePalette;
    useItemColors = plot.useItemColors;
    useFillPalette = plot.useFillPalette;
    usePolylinePalette = plot.usePolylinePalette;
    pointSize = plot.pointSize;
    lineWidth = plot.lineWidth;
    polylineWidth = plot.polylineWidth;
    showPoints = plot.showPoints;
    showEdges = plot.showEdges;
    showFills = plot.showFills;
    showPolylines = plot.showPolylines;
    showOutline = plot.showOutline;
    showPointNames = plot.showPointNames;
    showEdgeNames = plot.showEdgeNames;
    showEndArrow = plot.showEndArrow;
    showStartArrow = plot.showStartArrow;
    highlightSelectedPoints = plot.highlightSelectedPoints;
    highlightSelectedPolylines = plot.highlightSelectedPolylines;

    return attachTo(container);
} // end method update

/**
Update projected coordinates.
@param prect pixel transform.
@param worldToGeom unused transform.
@param view view transform.
@param zRot transform applied before projection.
**/

public final void updateView(
    Matrix prect,
    Matrix worldToGeom,
    Matrix view,
    Matrix zRot)

{ // begin method updateView

// save view transform
    viewMatrix = view;
    // This must run first, because it refreshes projectedPoints, which updateFaces reads for the
    // mean vertex depth.
    computeDepthRange(prect, zRot);
    for (int i0 = 0; i0 < 2; i0++)
    { // begin for i0
        tempPoint.copyFrom(axisPoints[i0]);
        projectVertex(axisLabelPoints[i0], tempPoint, prect, zRot);
    } // end for i0

    if (showOffsetPoints || showGrid || showOutline ||
        (!useDepthOrder) || showUnselectedFill)
        updateOffsetPoints(prect, zRot);

    if (showFaceVectors || showGrid || showOutline || (!useDepthOrder) ||
        showUnselectedFill || showSelectedFill)
        updateFaces(prect, zRot);
    if (showDataSets)
        updateDataSets(prect, zRot);

} // end method updateView

private final void averageVertexCoords(double[] coords, IntVector f,
    PdVector[] vs, int N)

{ // begin method averageVertexCoords
    // f must hold at least one index, and coords needs N entries.
    int valueCount = f.data.length;

    for (int i0 = 0; i0 < N; i0++)
    { // begin for i0
        coords[i0] = 0.0;
        for (int i1 = 0; i1 < valueCount; i1++)
        { // begin for i1
            coords[i0] += vs[f.data[i1]].data[i0];
        } // end for i1
        coords[i0] /= (double)valueCount;
    } // end for i0

} // end method averageVertexCoords

private final void averageIntCoords(double[] coords, IntVector f,
    IntVector[] vs, int N)

{ // begin method averageIntCoords
    int valueCount = f.data.length;

    for (int i0 = 0; i0 < N; i0++)
    { // begin for i0
        coords[i0] = 0.0;
        for (int i1 = 0; i1 < valueCount; i1++)
        { // begin for i1
            coords[i0] += (double)vs[f.data[i1]].data[i0];
        } // end for i1
        coords[i0] /= (double)valueCount;
    } // end for i0

} // end method averageIntCoords

private final void flushBuffer(Graphics g, int bufferMode)

{ // begin method flushBuffer

// new Image for a new pixel source
    if (bufferMode == RESULT_NEW)
    {
        // A new pixel source needs a new Image. A reused source is refreshed through newPixels,
        // which takes effect only because prepareBuffer set the source animated. The refreshed
        // region covers the larger of this draw and the previous one, so pixels cleared after the
        // previous flush also reach the image.
        offscreenImage = ((Component)source).createImage(pixelSource);
    }

// otherwise send new pixels of the source image
    else
        pixelSource.newPixels(0, 0,
            Math.max(bufferW, cachedWidth),
            Math.max(bufferH, cachedHeight));
    // The image is drawn at the item's bounding-box corner. Afterwards blankBuffer is copied over
    // the used rows (stride bufferWidth), so colorBuffer, marks included, starts blank for the
    // next item.
    if (offscreenImage != null)
        g.drawImage(offscreenImage, originXY[0], originXY[1], null);

// clear the used rows of colorBuffer

    System.arraycopy(blankBuffer.data, 0, colorBuffer.data, 0, bufferWidth*bufferH);

    cachedWidth = bufferW;
    cachedHeight = bufferH;

} // end method flushBuffer

private final int prepareBuffer(int[] xPts, int[] yPts, int nPts)

{ // begin method prepareBuffer

// discard if outside the canvas

    if (!computeBounds(originXY, extentXY, xPts, yPts, nPts))
        return RESULT_REJECTED;
    // The buffer size is the inclusive bounding box: x from 10 to 19 gives bufferW 10. An item
    // whose width plus height exceeds twice the canvas's (2800 for 800 by 600) is rejected and not
    // drawn.
    bufferW = extentXY[0] - originXY[0] + 1;
    bufferH =  extentXY[1] - originXY[1] + 1;
// too large
    if ((bufferH + bufferW) > (canvasSize.height + canvasSize.width)*2.0)
        return RESULT_REJECTED;

    // An existing buffer that is large enough is reused. Otherwise both dimensions grow to the
    // largest seen so far and never shrink, and RESULT_NEW tells flushBuffer to build a new Image.
    if ((pixelSource != null) &&
        (bufferHeight >= bufferH) && (bufferWidth >= bufferW))
        return RESULT_REUSE;

    bufferHeight = Math.max(bufferH, bufferHeight);
    bufferWidth = Math.max(bufferW, bufferWidth);
    colorBuffer.setLength(bufferWidth*bufferHeight);
    blankBuffer.setLength(bufferWidth*bufferHeight);
    pixelSource = new MemoryImageSource(
        bufferWidth, bufferHeight, colorBuffer.data, 0,  bufferWidth);
    pixelSource.setAnimated(true);
    return RESULT_NEW;

} // end method prepareBuffer

private final boolean isBackFace(int i, int nVert)

{ // begin method isBackFace
    // Reads flag 14 from updateFaces; without face centers no face counts as a back face.
    if ((faceCenters != null) && (faceCenters.length >= i))
    {
        if (faceCenters[i].hasFlag(14))
            return true;
        return false;
    }
    return false;
} // end method isBackFace

/**
Paint one item: a point, a face or a polyline segment.
@param g graphics context.
@param itemInd index over all items.
@param light brightness of the item.
@param depthLimit depth for hiding shared points.
**/

public final void paintItem(Graphics g, int itemInd, double light, double depthLimit)

{ // begin method paintItem
    int groupStart = 0;

    // Light 0..1 maps to 0.2..1.0, so no item is drawn fully dark.
    lightLevel = .2 + .8*light;
    depthThreshold = depthLimit;
    // Hiding faces without depth order needs flag 14, which updateFaces sets only when faceOffsets
    // covers every face; otherwise depth order is switched back on.
    if (!useDepthOrder)
    { // begin if not depth ordered
    // reset if offsets empty
        if ((faceOffsets == null) || (faceOffsets.length < faceCount))
            useDepthOrder = true;
    } // end if not depth ordered

    // Item indices are tried in the order points, faces, polyline segments, the groups
    // computeItemCount counts.
    if (drawPoints)
    { // begin if drawPoints
        if (itemInd < pointCount)
        {
            drawPoint(g, itemInd);
            return;
        }
        groupStart = pointCount;
    } // end if drawPoints
    if (drawFaces)
    { // begin if drawFaces
        if (itemInd - groupStart < faceCount)
        {
            drawFace(g, itemInd - groupStart);
            return;
        }
        groupStart += faceCount;
    } // end if drawFaces

    if (drawSegments)
    { // begin if drawSegments
        if (itemInd - groupStart < segmentCount)
        {
            // Segments are drawn as front-pass lines with filled pixels. Their endpoints are drawn
            // afterwards, skipping those created by clipping (-1).
            drawWireEdges = false;
            fillPolygons = true;
            frontPass = true;
            drawPolylineSegment(g, itemInd - groupStart);
        // draw end points
            for (int i0 = 0; i0 < 2; i0++)
            { // begin for i0
                if (tempIndices[i0] != -1)
                    drawPoint(g, tempIndices[i0]);
            } // end for i0
            return;
        }
        Console.error(
            "itemInd out of range, index = " + itemInd, this);
    } // end if drawSegments

} // end method paintItem

/**
Count polyline segments.
**/

public final int countSegments()

{ // begin method countSegments
    segmentCount = 0;
    for (int i0 = 0; i0 < polylineCount; i0++)
    { // begin for i0
        // Null polylines count 0, as do those with fewer than 2 vertices.
        if (polylines[i0] != null)
            segmentCount += Math.max(polylines[i0].size() - 1, 0);
    } // end for i0

    return segmentCount;
} // end method countSegments

/**
Deselect points in rectangle (x,y,w,h).
@param x upper left corner.
@param y upper left corner.
@param w width.
@param h height.
**/

public final boolean deselectInRectangle(int x, int y, int w, int h)

{ // begin method deselectInRectangle
    Rectangle r = new Rectangle(x, y, w, h);

    for (int i0 = 0; i0 < pointCount; i0++)
    { // begin for i0
        if (points[i0].hasFlag(1) &&
            r.contains(projectedPoints[i0].data[0],
            projectedPoints[i0].data[1]))
        { // begin if projectedPoints[i0] in rectangle
            points[i0].clearFlag(1);
            container.clearItemFlag(i0, 1);
        } // end if projectedPoints[i0] in rectangle
    } // end for i0

    return true;
} // end method deselectInRectangle

/**
Get indices of selected points.
**/

public final IntVector getSelectedItems()

{ // begin method getSelectedItems
    int count = countSelected();
    IntVector items = null;
    int i = 0;

    // Returns null, not an empty vector, when nothing is selected; indices come in ascending
    // order.
    if (count == 0)
        return null;
    items = new IntVector(count);
    for (int i0 = 0; i0 < pointCount; i0++)
    { // begin for i0
        if (points[i0].hasFlag(1))
            items.setAt(i++, i0);
    } // end for i0

    return items;
} // end method getSelectedItems

/**
Deselect all points.
**/

public final boolean deselectAll()

{ // begin method deselectAll
    for (int i0 = 0; i0 < pointCount; i0++)
    { // begin for i0
        points[i0].clearFlag(1);
        container.clearItemFlag(i0, 1);
    } // end for i0

    return true;
} // end method deselectAll

/**
Select all points.
**/

public final boolean selectAll()

{ // begin method selectAll
    for (int i0 = 0; i0 < pointCount; i0++)
    { // begin for i0
        points[i0].setFlag(1);
        container.setItemFlag(i0, 1);
    } // end for i0

    return true;
} // end method selectAll

/**
Count selected points.
**/

public final int countSelected()

{ // begin method countSelected
    int count = 0;

    for (int i0 = 0; i0 < pointCount; i0++)
    { // begin for i0
        if (points[i0].hasFlag(1))
            count++;
    } // end for i0
    return count;
} // end method countSelected

/**
Draw a polygon outline into the pixel buffer.
**/

private final boolean drawPixelOutline(
    Graphics g,
    int width,
    int[] x, int[] y, int[] z,
    int count,
    Color c)

{ // begin method drawPixelOutline
    if (c != null)
        fillArgb = 0xff000000 | c.getRGB();

    if (width < 3)
    { // begin if thin lines
        // Thin outlines share one buffer and one flush for all edges. Wide ones go through
        // drawWideLine, which gives each edge its own quad and flush.
        int mode = prepareBuffer(x, y, count);
        if (mode == RESULT_REJECTED)
            return false;

        for (int i0 = 0; i0 < count; i0++)
        { // begin for i0
            int i1 = (i0 + 1) % count;
            drawBresenhamLine(x[i0], y[i0], z[i0],
                x[i1], y[i1], z[i1],
                colorBuffer.data, bufferWidth,
                originXY[0], originXY[1],
                ((ViewerCanvas) source).zBuffer, c);
        } // end for i0

        flushBuffer(g, mode);
        return true;
    } // end if thin lines

    for (int i0 = 0; i0 < count; i0++)
    { // begin for i0
        int i1 = (i0 + 1) % count;
        drawWideLine(g, width,
            x[i0], y[i0], z[i0],
            x[i1], y[i1], z[i1],
            colorBuffer.data, bufferWidth,
            originXY[0], originXY[1],
            ((ViewerCanvas) source).zBuffer, c);
    } // end for i0

    return true;
} // end method drawPixelOutline

/**
Set line thickness.
@param w value to set.
**/

public final void setThickness(double w)

{ // begin method setThickness
    this.thickness = w;
    if (this.thickness > 1.0)
        this.thickness = 2.0*w - 1.0;
} // end method setThickness

/**
Append a point.
@param ls point coordinates.
@return index of the new point.
**/

public final int appendVertex(PdVector ls)

{ // begin method appendVertex
    // Grows pointCount by one; the new point is the last one.
    setPointCount(pointCount + 1);
    points[pointCount - 1].copyFrom(ls);
    return pointCount - 1;

} // end method appendVertex

/**
Set data set color.
@param index index of data set.
@param c color.
**/

public final boolean setDataSetColor(int index, Color c)

{ // begin method setDataSetColor
    if ((c != null) && (index == currentSet))
    {
        dataSetColors[currentSet] = c;
        return true;
    }
    return false;
} // end method setDataSetColor

/**
Rasterize a polygon edge into edge points, mark its pixels
and store the span skip counts.
@return the new edge point count.
**/

public static int rasterizeEdge(
    int x1, int y1, int z1,
    int x2, int y2, int z2,
    PdVector ec1, PdVector ec2,
    IntVector[] vecEdge,
    PdVector[] vectorRes,
    int counter,
    boolean faceMode, boolean leftward, boolean rightward,
    boolean ccw, int spanType,
    int[] pixBuff, int destW,
    int xC, int yC)

{ // begin method rasterizeEdge
    // Appends edge points from index counter into vecEdge (x, y, depth, skip count) and vectorRes
    // (texture coordinates), and returns the index after the last one written. The end vertex (x2,
    // y2) is never recorded, because the next edge of the polygon starts there.
    int i1 = counter;

    int dx = x2 - x1, dy = y2 - y1;
    double dz = z2 - z1;
    int ix = x1, iy = y1, stepX = 1, stepY = 1;
    double z = z1;
    // Half a texel is added to the first two texture coordinates so that the int cast in
    // rasterizeSpan rounds to the nearest texel. The third coordinate is brightness and is kept as
    // given.
    double fx = ec1.data[0] + .5, fy = ec1.data[1] + .5, fz = ec1.data[2];

    if (dx < 0)
    { // begin if dx < 0
        dx = -dx;
        stepX = -1;
    } // end if dx < 0
    if (dy < 0) { dy = -dy; stepY = -1; }

    // Strictly greater, so an edge at exactly 45 degrees takes the steep branch.
    if (Math.abs(dx) > Math.abs(dy))
    { // begin slope less than 45
        int steps = Math.abs(dx);
        double fdx = (ec2.data[0] - ec1.data[0])/steps;
        double fdy = (ec2.data[1] - ec1.data[1])/steps;
        double fdz = (ec2.data[2] - ec1.data[2])/steps;

        if (steps == 0)
            return counter;

        double dzStep = dz/Math.abs(dx);
        int error = 2*dy - dx;
        int e1 = 2*dy;
        int e2 = 2*(dy - dx);

        vectorRes[i1].set(fx, fy, fz);
        vecEdge[i1].set(ix, iy, (int)z);
        // Every edge pixel is marked with SPAN_MARK at buffer position (x - xC, y - yC), so the
        // whole edge must lie inside the buffer set up by prepareBuffer.
        pixBuff[(iy - yC)*destW + (ix - xC)] = SPAN_MARK;
        i1++;

    // keep the last point of each row for edges going that way

        boolean keepLast = (leftward && (stepY < 0)) ||
            (rightward && (stepY > 0));
        // This branch records the start point, then one point at each row change: the last pixel
        // before the change, or in keepLast mode the first pixel after it. For example, (0,0) to
        // (4,2) records (0,0), (1,0), (3,1), or (0,0), (2,1) in keepLast mode;
        // fillPolygonScanlines passes over extra points on a row.
        while (ix != x2)
        { // begin while ix != x2
            if (error <= 0)
            {
                fx += fdx;
                fy += fdy;
                fz += fdz;
                error += e1;
                ix += stepX;
                z += dzStep;
            }
            else if (keepLast)
            {
                fx += fdx;
                fy += fdy;
                fz += fdz;
                error += e2;
                ix += stepX;
                z += dzStep;
                iy += stepY;
                if (ix != x2)
                {
                    vectorRes[i1].set(fx, fy, fz);
                    vecEdge[i1].set(ix, iy, (int)z);
                    i1++;
                }
            }
            else
            {
                vectorRes[i1].set(fx, fy, fz);
                vecEdge[i1].set(ix, iy, (int)z);
                i1++;
                fx += fdx;
                fy += fdy;
                fz += fdz;
                error += e2;
                ix += stepX;
                z += dzStep;
                iy += stepY;
            }
            pixBuff[(iy - yC)*destW + (ix - xC)] = SPAN_MARK;
        } // end while ix != x2
    } // end slope less than 45
    else
    { // begin slope greater than 45
        int steps = Math.abs(dy);
        double fdx = (ec2.data[0] - ec1.data[0])/steps;
        double fdy = (ec2.data[1] - ec1.data[1])/steps;
        double fdz = (ec2.data[2] - ec1.data[2])/steps;

        // Both endpoints are equal here, so this degenerate edge adds no points.
        if (steps == 0)
            return counter;

        double dzStep = dz/Math.abs(dy);
        int error = 2*dx - dy;
        int e1 = 2*dx;
        int e2 = 2*(dx - dy);

        // Records one point per row from y1 up to, but not including, y2, and steps x by the
        // Bresenham error term.
        do
        { // begin do until iy == y2
            vectorRes[i1].set(fx, fy, fz);
            vecEdge[i1].set(ix, iy, (int)z);
            pixBuff[(iy - yC)*destW + (ix - xC)] = SPAN_MARK;
            i1++;
            fx += fdx;
            fy += fdy;
            fz += fdz;
            iy += stepY;
            z += dzStep;
            if (error <= 0)
                error += e1;
            else
            {
                error += e2;
                ix += stepX;
            }
        } while (iy != y2); // end do until iy == y2
    } // end slope greater than 45

    // With faceMode (the caller's drawWireEdges) the skip counts in data[3] are left unset;
    // fillPolygonScanlines reads them only when drawWireEdges is false.
    if (!faceMode)
    { // begin if not faceMode
        // These span types keep every edge pixel inside the span, so each skip count is 0.
        if ((spanType == SPAN_LEFT_TOP) ||
            (spanType == SPAN_LEFT_BOTTOM) ||
            (spanType == SPAN_RIGHT_TOP) ||
            (spanType == SPAN_INNER))
        { // begin if no skipping
            for (int i = counter; i < i1; i++)
                vecEdge[i].data[3] = 0;
            return i1;
        } // end if no skipping
        if ((spanType == SPAN_CROSS) ||
            (spanType == SPAN_FULL))
        { // begin if steep edge
            for (int i = counter; i < i1; i++)
                vecEdge[i].data[3] = 0;
            return i1;
        } // end if steep edge
        // For SPAN_TOP each skip count is the x distance to the neighbouring point plus one.
        // Points at x 10, 14, 18 give 5, 5, 5, and the last point copies the one before it.
        if (spanType == SPAN_TOP)
        { // begin if top oriented
            // An edge going up (stepY < 0) measures against the previous point instead, and its
            // first point gets 0.
            if (stepY < 0)
            {
                vecEdge[counter].data[3] = 0;
                for (int i = counter + 1; i < i1; i++)
                    vecEdge[i].data[3] = vecEdge[i - 1].data[0] -
                        vecEdge[i].data[0] + 1;
                return i1;
            }
            for (int i = counter; i < i1 - 1; i++)
                vecEdge[i].data[3] = vecEdge[i + 1].data[0] -
                    vecEdge[i].data[0] + 1;
            if ((i1 - 2) >= counter)
            {
                vecEdge[i1 - 1].data[3] = vecEdge[i1 - 2].data[3];
                return i1;
            }
            vecEdge[i1 - 1].data[3] = 0;
            return i1;
        } // end if top oriented
        // This is the same as SPAN_TOP but one pixel shorter: x 10, 14, 18 give 3, 3, 3.
        if (spanType == SPAN_RIGHT_BOTTOM)
        { // begin if right bottom oriented
            if (stepY < 0)
            {
                vecEdge[counter].data[3] = 0;
                for (int i = counter + 1; i < i1; i++)
                    vecEdge[i].data[3] = vecEdge[i - 1].data[0] -
                        vecEdge[i].data[0] - 1;
                return i1;
            }
            for (int i = counter; i < i1 - 1; i++)
                vecEdge[i].data[3] = vecEdge[i + 1].data[0] -
                    vecEdge[i].data[0] - 1;
            if ((i1 - 2) >= counter)
            {
                vecEdge[i1 - 1].data[3] = vecEdge[i1 - 2].data[3];
                return i1;
            }
            vecEdge[i1 - 1].data[3] = 0;
            return i1;
        } // end if right bottom oriented
    } // end if not faceMode

    return i1;

} // end method rasterizeEdge

/**
Transform a point and project it to pixel coordinates.
@param iPt projected coordinates.
@param fPt point to project, modified in place.
@param wTx pixel transform.
@param vTx transform applied first, may be null.
**/

private final void projectVertex(
    IntVector iPt, PdVector fPt, Matrix wTx, Matrix vTx)

{ // begin method projectVertex
    // fPt is transformed in place, so callers pass the tempPoint workspace rather than a stored
    // point.
    double lambda = 1.0;

// Transform
    if (vTx != null)
    { // begin if vTx
        // Setting the homogeneous coordinate to 1 lets the translation part of vTx apply. fPt
        // needs at least 4 components.
        if (coordCount < 4)
            fPt.data[3] = 1.0;
        fPt.multiplyInPlace(vTx);
    } // end if vTx
    switch (transformType)
    { // begin switch transformType
        case 2:
            if (transformMode == 1)
            {
                PlottingKit.negateX(fPt, fPt);
                break;
            }
            break;

        case 3:
            if (transformMode == 1)
            {
                PlottingKit.negateY(fPt, fPt);
                break;
            }
            if (transformMode == 0)
            {
                PlottingKit.negateZ(fPt, fPt);
                break;
            }
            if (transformMode == 2)
                PlottingKit.negateXYZ(fPt, fPt);
            break;

        default:
            break;
    } // end switch transformType
    // With viewAxes set, coordinates are divided by the length of the third row of viewMatrix.
    // viewMatrix must therefore be set, which updateView does before projecting.
    if (viewAxes != null)
        lambda = (new PdVector(
            viewMatrix.data[2][0], viewMatrix.data[2][1],
            viewMatrix.data[2][2])).norm();

// Project

    for (int i = 0; i < 3; i++)
    { // begin for i
        // Adding .5 before the int cast rounds non-negative values to the nearest integer (3.7
        // gives 4). Negative values round toward zero instead (-1.2 gives 0).
        double t = wTx.data[i][3] + .5;
        for (int k = 0; k < 3; k++)
            t += wTx.data[i][k]*fPt.data[k]/lambda;
        iPt.data[i] = (int)t;
    } // end for i

// move the origin to the lower left of the canvas

    if (viewAxes != null)
    { // begin if viewAxes != null
        // Replaces the translation in wTx with a fixed origin near the lower left: a 500 by 400
        // canvas at scale 1 puts the origin at (50, 350).
        int offX = scale*canvasSize.width/10;
        int offY = scale*canvasSize.height - offX;
        int offX2 = (int)(wTx.data[0][3] + .5);
        int offY2 = (int)(wTx.data[1][3] + .5);
        iPt.data[0] += offX - offX2;
        iPt.data[1] += offY - offY2;
    } // end if viewAxes != null

} // end method projectVertex

/**
Decide which kinds of items are drawn separately and count them.
**/

public final int computeItemCount()

{ // begin method computeItemCount
    drawFaces = false;
    drawSegments = false;
    drawPoints = false;

    // Points get their own items when no faces or segments exist to carry them, or when nothing
    // face- or polyline-related is shown. Otherwise drawFace draws them through drawFacePoints.
    if (((faceCount == 0) && (segmentCount == 0) &&
        (showPoints || highlightSelectedPoints || showOffsetPoints ||
        showDataSets)) ||
        (!showFills && !showEdges && !showBorders && !showFaceVectors &&
        !showDataSets && !showPolylines))
    { // begin if points drawn separately
        drawPoints = true;
    } // end if points drawn separately

    if ((segmentCount > 0) && (showPolylines || highlightSelectedPolylines || showTextItems))
        drawSegments = true;

    hasFaceEdges = false;

    if ((faceCount > 0) &&
        (showFills || showEdges || showOutline ||
        showBorders || showFaceVectors || showDataSets ||
        (highlightPolygons && hasSelectedFaces) ||
        (highlightEdges && highlightEnabled)))
    { // begin if drawing polygons
        drawFaces = true;
        // hasFaceEdges needs neighbour data for every face; only the first face's entry is
        // compared in size.
        if ((faceEdges != null) &&
            (faceEdges.length >= faceCount) &&
            (faceEdges[0] != null) &&
            (faceEdges[0].size() == faceIndices[0].size()))
            hasFaceEdges = true;
    } // end if drawing polygons

    int itemCount = 0;
    if (drawPoints)
        itemCount += pointCount;
    if (drawFaces)
        itemCount += faceCount;
    if (drawSegments)
        itemCount += segmentCount;

    return itemCount;
} // end method computeItemCount

/**
Draw face edges without a neighbour.
**/

private final void drawBorderEdges(
    Graphics g,
    int ind,
    int nI, // local vertex count
    int[] x,
    int[] y,
    int[] z)

{ // begin method drawBorderEdges
    if (hasFaceEdges && (faceEdges[ind].data.length >= nI) &&
        ((!clipEnabled) || (!clipped)))
    {
        for (int i0 = 0; i0 < nI; i0++)
        { // begin for i0
            // Entry -1 means no face lies across the edge from vertex i0+1 to vertex i0+2; only
            // these border edges are drawn.
            if (faceEdges[ind].data[i0] == -1)
            { // begin if border edge
                int i1 = (i0 + 1) % nI;
                int i2 = (i0 + 2) % nI;

                drawLine(g, (int)thickness,
                    x[i1], y[i1], z[i1], x[i2], y[i2], z[i2],
                    highlightColor);
            } // end if border edge
        } // end for i0
        return;
    }
} // end method drawBorderEdges

private final void drawLine(
    Graphics g,
    int w,
    int x1, int y1, int z1,
    int x2, int y2, int z2,
    Color c)

{ // begin method drawLine
    if (pixelMode)
    { // begin if pixelMode
        if (w < 3)
        {
            drawPixelLine(g, new int[]{x1, x2}, new int[]{y1, y2}, new int[]{z1, z2}, 2, c);
            return;
        }
        drawPixelWideLine(g, w, new int[]{x1, x2}, new int[]{y1, y2}, new int[]{z1, z2}, 2, c);
        return;
    } // end if pixelMode
    // Outside pixelMode, a null colour keeps the current Graphics colour.
    if (c != null)
        g.setColor(c);
    if (w < 3)
    {
        g.drawLine(x1, y1, x2, y2);
        return;
    }
    PlottingKit.drawThickLine(g, w, x1, y1, x2, y2);
} // end method drawLine

private final boolean computeBounds(
    int[] leftTopOur, int[] bottomRightOur,
    int[] xPtsIn, int[] yPtsIn, int nPtsIn)

{ // begin method computeBounds
    int i;
    for (i = 0; i < 2; i ++)
    { // begin for i
        leftTopOur[i] = Integer.MAX_VALUE;
        bottomRightOur[i] = Integer.MIN_VALUE;
    } // end for i
    // Only the first nPtsIn points count. Returns false only when the box lies wholly off the
    // canvas, so partial overlap passes. With no points the box keeps its MAX/MIN start values and
    // is rejected.
    for (int i0 = 0; i0 < nPtsIn; i0 ++)
    { // begin for i0
            if (xPtsIn[i0] < leftTopOur[0])
                leftTopOur[0] = xPtsIn[i0];
            if (xPtsIn[i0] > bottomRightOur[0])
                bottomRightOur[0] = xPtsIn[i0];
            if (yPtsIn[i0] < leftTopOur[1])
                leftTopOur[1] = yPtsIn[i0];
            if (yPtsIn[i0] > bottomRightOur[1])
                bottomRightOur[1] = yPtsIn[i0];

    } // end for i0
// out of range

    if ((leftTopOur[0] >= canvasSize.width) || (bottomRightOur[0] < 0) ||
        (leftTopOur[1] >= canvasSize.height) || (bottomRightOur[1] < 0))
        return false;

    return true;
} // end method computeBounds

/**
Triangulate a polygon by cutting off the vertex with the largest angle.
@param xIn x coordinates of polygon vertices.
@param yIn y coordinates of polygon vertices.
@param zIn z coordinates of polygon vertices.
@param nIn number of vertices.
**/

private final int[][] triangulatePolygon(int[] xIn, int[] yIn, int[] zIn, int nIn)

{ // begin method triangulatePolygon
    // Repeatedly cuts off the triangle (previous, center, next) at the remaining vertex with the
    // largest screen angle, and unlinks the center from the circular list nextVertex. nIn vertices
    // give nIn - 2 triangles indexing the input arrays, so nIn must be at least 3 and at most
    // initialCapacity. The result is the shared triangulation field, overwritten by the next call.
    int polyCount = nIn;
    int cornerInd = -1;
    int prevInd = polyCount - 1;
    int startInd = 0;
    int i;

// initialize linked list

    for (int k = 0; k < polyCount; k++) nextVertex[k] = (k + 1) % polyCount;

    for (i = 0; i < polyCount - 3; i++)
    { // begin for i
        int remaining = polyCount - i;

    // copy to temporary array for angle computation

        int p = startInd;
        for (int i1 = 0; i1 < remaining; i1++)
        { // begin for i1
            triangleTemp[i1].set(xIn[p], yIn[p], 0.0);
            p = nextVertex[p];
        } // end for i1

        PdVector.polygonAngles(angleValues, triangleTemp, remaining);

    // the vertex with the largest angle is the center of the new triangle

        double maxAngle = Double.NEGATIVE_INFINITY;
        int indCenter = -1;
        p = startInd;
        for (int i1 = 0; i1 < remaining; i1++)
        {
            if (angleValues[i1] > maxAngle)
            { // begin if new maxAngle
                maxAngle = angleValues[i1];
                indCenter = p;
                cornerInd = prevInd;
            } // end if new maxAngle
            prevInd = p;
            p = nextVertex[p];
        } // end for i1

        // Returns null when no angle exceeds negative infinity, for example when all angles are
        // NaN.
        if (indCenter == -1)
        { // begin if no center
            Console.error("missing max angle");
            return null;
        } // end if no center
        triangulation[i][0] = cornerInd;
        triangulation[i][1] = indCenter;
        triangulation[i][2] = nextVertex[indCenter];
        nextVertex[cornerInd] = nextVertex[indCenter];
        // prevInd stays the predecessor of startInd, so the next pass can name the corner before
        // its first vertex.
        prevInd = cornerInd;
        startInd = nextVertex[indCenter];

    } // end for i

// Add the one remaining triangle.

    triangulation[i][0] = startInd;
    triangulation[i][1] = nextVertex[startInd];
    triangulation[i][2] = nextVertex[nextVertex[startInd]];
    return triangulation;

} // end method triangulatePolygon

/**
Set boolean toggle option.
@param ind option indicator.
@param state toggle state: true or false.
**/

public final void setOption(int ind, boolean state)

{ // begin method setOption
    // Codes not listed are ignored.
    switch (ind)
    { // begin switch ind
        case 50:
            showPoints = state;
            return;
        case 51:
            highlightSelectedPoints = state;
            return;
        case 52:
            showEdges = state;
            return;
        case 53:
            highlightEdges = state;
            return;
        case 54:
            showPolylines = state;
            return;
        case 55:
            highlightSelectedPolylines = state;
            return;
        case 56:
            showFills = state;
            return;
        case 57:
            highlightPolygons = state;
            return;
        case 58:
            showBorders = state;
            return;
        case 59:
            showCenters = state;
            return;
        case 60:
            showOffsetPoints = state;
            return;
        case 61:
            offsetArrows = state;
            return;
        case 62:
            showFaceVectors = state;
            return;
        case 63:
            showHeads = state;
            return;
        case 64:
            showTextItems = state;
            return;
        case 65:
            showMarkers = state;
            return;
        case 66:
            showDataSets = state;
            return;
        case 67:
            showLabels = state;
            return;
        case 68:
            useDepthOrder = state;
            return;
        case 69:
            showLegend = state;
            return;
        case 70:
            showScale = state;
            return;
        case 71:
            useVertexValues = state;
            return;
        case 72:
            useFaceValues = state;
            return;
        case 73:
            useAlpha = state;
            return;
        case 80:
            showItemNames = state;
            return;
        case 81:
            showPointNames = state;
            return;
        case 82:
            showEdgeNames = state;
            return;
        case 83:
            showExtraNames = state;
            return;
        case 84:
            showFaceNames = state;
            return;
        case 85:
            autoNames = state;
            return;
        case 86:
            showTitle = state;
            return;
        case 87:
            showOutline = state;
            return;
        case 88:
            showStartArrow = state;
            return;
        case 89:
            showEndArrow = state;
            return;
        case 90:
            useItemColors = state;
            return;
        case 91:
            monochrome = state;
            return;
        case 92:
            usePolylinePalette = state;
            return;
        case 93:
            useFaceOutlinePalette = state;
            return;
        case 94:
            useFillPalette = state;
            return;
        case 99:
            showUnselectedFill = state;
            return;
        case 100:
            showSelectedFill = state;
            return;
        default:
            return;
    } // end switch ind
} // end method setOption

/**
Set vectors of the current data set.
@param i index of data set.
@param t vectors.
**/

public final boolean setDataSetPoints(int i, PdVector[] t)

{ // begin method setDataSetPoints

// ignore requests for a non-current set

    if ((t == null) || (i != currentSet))
        return false;

    // Copies t into the current set's storage and resizes its projected points to t.length.
    dataSetVertices[currentSet] =
        PdVector.resizeVectors(dataSetVertices[currentSet], t.length, coordCount);
    PdVector.copyRange(dataSetVertices[currentSet], 0, t, 0, t.length);
    setProjectedPoints[currentSet] =
        IntVector.resize(setProjectedPoints[currentSet], t.length, dimensions);

    return true;
} // end method setDataSetPoints

private final Color getEdgeColor(int ind)

{ // begin method getEdgeColor
    Color edgeCol = null;

    if (highlightEdges && highlightEnabled &&
        faceIndices[ind].hasFlag(1))
        edgeCol = selectedEdgeColor;
    else
    { // begin else not highlighted
        if (useFaceOutlinePalette && (faceOutlinePalette != null))
            edgeCol = faceOutlinePalette[ind];
        else
            edgeCol = edgeColor;
        // Edges are shaded only when there is no fill and not in pixelMode.
        if (shading && (!showFills) && (!pixelMode))
        { // begin if shading
            edgeCol = ColorKit.shade(edgeCol, lightLevel,
                fogBrightness*(1.0 - lightLevel));

        } // end if shading
    } // end else not highlighted
    return edgeCol;
} // end method getEdgeColor

/**
Draw a line with an optional arrow head at its end.
@param g graphics context.
@param w line width.
@param drawRay arrow head size depends on the line length.
@param arrowFlag true to draw the arrow head.
@param c color.
**/

private final void drawArrow(Graphics g,
    int w,
    int x1, int y1,
    int z1, int x2,
    int y2, int z2,
    boolean drawRay,
    boolean arrowFlag,
    Color c)

{ // begin method drawArrow
    drawLine(g, w, x1, y1, z1, x2, y2, z2, c);
    if (arrowFlag)
        drawArrowHead(g, w, x1, y1, z1, x2, y2, z2, drawRay, c);
} // end method drawArrow

/**
Draw a vector at the depth of its start point.
**/

private final void drawVector(Graphics g,
    int w,
    int x1, int y1,
    int z1, int x2,
    int y2, int z2,
    boolean arrowFlag, Color c)

{ // begin method drawVector
    // The end depth is replaced by the start depth, so the whole vector is depth tested at its
    // start. drawRay true makes the head size follow the vector length.
    drawArrow(g, w, x1, y1, z1, x2, y2, z1, true, arrowFlag, c);

} // end method drawVector

} // end class Surface3DView
