/*
 * Collects Surface3DView items and paints them in depth order. Items with drag mode -1 or 1 go
 * into extras; all others go into a growable array, and each of those has a ranges row of start,
 * end and element count inside the shared values and order arrays. update recounts an item's
 * elements and updateOffsets lays the rows out again; paint pushes display settings into every
 * item, fills values with projected depths per point, face and segment, sorts or scans them, then
 * paints mode -1 extras, the ordered elements and finally mode 1 extras. currentIndex is set while
 * painting so an item can read its own depths through getValue.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Vector;

public final class TraceGroup extends NamedObject
{
	/**
	 * Only the first count entries are in use; capacity is the array length.
	 */
	public Surface3DView[] items;
	public Surface3DView selected;
	public int count;
	public Vector extras;
	public int currentIndex;
	public int totalLength;
	/**
	 * One row per array item: first position, last position and element count within values.
	 */
	public int[][] ranges;
	/**
	 * Depth of every element of every array item, totalLength entries long; order holds the
	 * painting order as positions into it.
	 */
	public double[] values;
	public int[] order;
	public int capacity;
	/**
	 * Two corners, minimum and maximum, of the group's bounding box.
	 */
	public PdVector[] bounds;
	public PdVector center;
	public int dimensions;
	/**
	 * Scratch buffer shared by every item that needs face or edge buffers during paint.
	 */
	public IntVector[] indexBuffer;
	public int defaultSize;
	/**
	 * Smallest minDepth and largest maxDepth over all items, recomputed on each paint.
	 */
	public static int minValue;
	public static int maxValue;
	public static Class classCache;

	// Items with drag mode -1 or 1 are kept apart and drawn before or after the depth-sorted items
	public final void addItem(Surface3DView view)
	{
		if (view == null) return;
		if (view.dragMode != -1 && view.dragMode != 1)
		{
			// Adding an item that is already present only refreshes its element count.
			for (int index = 0; index < count; index++)
				if (items[index] == view)
				{
					update(view);
					return;
				}
			// A full array doubles, 20 to 40 and so on, and each old ranges row is copied column
			// by column into the new table.
			if (count == capacity)
			{
				int[][] oldRanges = ranges;
				// The class object is looked up once and kept in classCache for later resizes.
				items = (Surface3DView[])ArrayUtil.resize(classCache != null ? classCache : (classCache = loadClass("Surface3DView")), items, 2 * capacity);
				ranges = new int[2 * capacity][3];
				for (int index = 0; index < capacity; index++)
				{
					byte column = 0;
					do ranges[index][column] = oldRanges[index][column];
					while (++column < 3);
				}
				capacity = 2 * capacity;
			}
			items[count++] = view;
			// Only the first array item becomes selected automatically; extras are never selected
			// here.
			if (count == 1) setSelected(view);
		}
		else extras.addElement(view);
		// For an array item this recounts its elements and lays out the ranges again; for an extra
		// update returns early.
		update(view);
	}

	// Depth value of an element of the current item
	public final double getValue(int index)
	{
		// Positions are relative to the current item: if its range starts at 50, index 3 reads
		// values[53], and any index at or past its count gives negative infinity.
		if (index >= ranges[currentIndex][2]) return Double.NEGATIVE_INFINITY;
		int position = index + ranges[currentIndex][0];
		return values[position];
	}

	public static Class loadClass(String className)
	{
		// A missing class is rethrown as an error, so callers need no checked exception handling.
		try { return Class.forName(className); }
		catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}

	public final Surface3DView findItem(Geometry geometry)
	{
		if (geometry == null) return null;
		// Extras are searched first, then the array; the first view whose container is the
		// geometry wins.
		Enumeration elements = extras.elements();
		Surface3DView view;
		do
		{
			if (!elements.hasMoreElements())
			{
				for (int index = 0; index < count; index++)
					if (items[index].getContainer() == geometry) return items[index];
				return null;
			}
			view = (Surface3DView)elements.nextElement();
		}
		while (view.getContainer() != geometry);
		return view;
	}

	public final void setSelected(Surface3DView view)
	{
		if (view == null) return;
		// A view found in neither place leaves the selection unchanged.
		if (extras.contains(view))
		{
			this.selected = view;
			return;
		}
		for (int index = 0; index < count; index++)
			if (items[index] == view)
			{
				this.selected = items[index];
				break;
			}
	}

	public final Surface3DView removeItem(Surface3DView view)
	{
		if (view == null) return null;
		// Removing a selected extra moves the selection to the first array item, or clears it when
		// the array is empty.
		if (extras.contains(view))
		{
			extras.removeElement(view);
			if (view == selected)
				if (count > 0) setSelected(items[0]);
				else
				{
					totalLength = 0;
					selected = null;
				}
			return selected;
		}
		for (int index = 0; index < count; index++)
			if (items[index] == view)
			{
				// Removal swaps the last item into the hole, so item order is not kept; only the
				// count column is copied because updateOffsets recomputes start and end.
				count--;
				if (index < count)
				{
					items[index] = items[count];
					ranges[index][2] = ranges[count][2];
					if (items[count] == selected) setSelected(items[index]);
				}
				items[count] = null;
				if (count > 0)
				{
					// Ranges are laid out again so the moved item's positions follow from its new
					// slot.
					updateOffsets();
					if (view == selected) setSelected(items[0]);
				}
				else
				{
					totalLength = 0;
					selected = null;
				}
				break;
			}
		// Returns the selection after removal; a view in neither place changes nothing.
		return selected;
	}

	public final boolean containsItem(Geometry geometry)
	{
		if (geometry == null) return false;
		return findItem(geometry) != null;
	}

	public final boolean update(Object object)
	{
		// Extras hold no ranges row, so they are acknowledged without any layout work.
		Enumeration elements = extras.elements();
		while (elements.hasMoreElements()) if (object == elements.nextElement()) return true;
		for (int index = 0; index < count; index++) if (items[index] == object)
		{
			// The item's element count is recomputed before offsets so that the new layout and
			// totalLength reflect it.
			ranges[index][2] = items[index].computeItemCount();
			updateOffsets();
			return super.update(null);
		}
		return super.update(object);
	}

	// Lays the items' value ranges out one after another in the shared value array
	private final void updateOffsets()
	{
		if (count == 0) return;
		// With counts 4 and 6 the rows become 0 to 3 and 4 to 9 and totalLength is 10; a count of
		// 0 gives an end one below its start, so the next item starts at the same position.
		ranges[0][0] = 0;
		for (int index = 0; index < count; index++)
		{
			ranges[index][1] = ranges[index][0] + ranges[index][2] - 1;
			if (index + 1 < count) ranges[index + 1][0] = ranges[index][1] + 1;
		}
		totalLength = ranges[count - 1][1] + 1;
		// The arrays are reallocated only when the total length changes; otherwise the old ones
		// are reused and overwritten by fillValues.
		if (values == null || values.length != totalLength)
		{
			values = new double[totalLength];
			order = new int[totalLength];
		}
	}

	public final PdVector[] getBounds()
	{
		// Sized by capacity, which is never smaller than count, so every array item fits.
		PdVector[] minima = new PdVector[capacity];
		PdVector[] maxima = new PdVector[capacity];
		int found = 0;
		// Only active items whose computeAxes returns a value contribute, with entry 0 taken as
		// their minimum corner and entry 1 as their maximum.
		for (int index = 0; index < count; index++) if (items[index].active)
		{
			PdVector[] axes = items[index].computeAxes();
			if (axes != null)
			{
				minima[found] = axes[0];
				maxima[found] = axes[1];
				found++;
			}
		}
		if (found != 0)
		{
			PdVector.minimumOf(bounds[0], minima, found);
			PdVector.maximumOf(bounds[1], maxima, found);
		}
		// When no item contributed, or the box shrinks below 1e-10 in size, as for a single point,
		// the default cube from -10 to 10 is used instead.
		if (found == 0 || PdVector.distance(bounds[0], bounds[1]) < 1.0E-10D)
		{
			bounds[0].fill(-10.0D);
			bounds[1].fill(10.0D);
		}
		return bounds;
	}

	private final int itemCount()
	{
		return count + extras.size();
	}

	private final void fillValues()
	{
		for (int itemIndex = 0; itemIndex < count; itemIndex++)
		{
			int offset = 0;
			Surface3DView view = items[itemIndex];
			// Within an item's range the layout is points, then faces, then segments, each depth
			// taken from the third coordinate of the projected points.
			if (view.drawPoints)
			{
				int vertexCount = view.pointCount;
				for (int vertex = 0; vertex < vertexCount; vertex++)
					values[ranges[itemIndex][0] + vertex] = view.projectedPoints[vertex].data[2];
				offset = vertexCount;
			}
			if (view.drawFaces)
			{
				int faceCount = view.faceCount;
				IntVector[] faces = view.faceIndices;
				for (int face = 0; face < faceCount; face++)
				{
					int[] indices = faces[face].data;
					double sum = 0.0D;
					for (int corner = 0; corner < indices.length; corner++) sum += view.projectedPoints[indices[corner]].data[2];
					// A face's depth is the mean over its corners, e.g. corner depths 1, 2 and 6
					// give 3.
					double average = sum / indices.length;
					values[ranges[itemIndex][0] + offset + face] = average;
				}
				offset += faceCount;
			}
			if (view.drawSegments)
			{
				int lineCount = view.polylineCount;
				IntVector[] lines = view.polylines;
				for (int line = 0; line < lineCount; line++)
				{
					int[] indices = lines[line].data;
					if (indices != null)
						for (int point = 0; point < indices.length - 1; point++)
						{
							// A polyline of n points yields n - 1 segment depths, each the mean of
							// its two end points; a polyline with null data adds none.
							double average = (view.projectedPoints[indices[point]].data[2] + view.projectedPoints[indices[point + 1]].data[2]) / 2.0D;
							values[ranges[itemIndex][0] + offset++] = average;
						}
				}
			}
		}
	}

	public final Surface3DView[] getItems()
	{
		// Array items come first, then extras in the order they were added.
		int size = itemCount();
		Surface3DView[] result = new Surface3DView[size];
		if (size == 0) return result;
		int index;
		for (index = 0; index < count; index++) result[index] = items[index];
		Enumeration elements = extras.elements();
		while (elements.hasMoreElements()) result[index++] = (Surface3DView)elements.nextElement();
		return result;
	}

	public final void paint(Graphics g, Display display)
	{
		int currentSize = itemCount();
		// Nothing is painted when the group is empty, or when it holds only array items that have
		// no elements.
		if (currentSize == 0 || currentSize == count && totalLength == 0)
			return;
		Dimension d = display.getSize();
		Matrix projMatrix = display.getModeMatrix(4);
		Matrix viewMatrix = display.getModeMatrix(2);
		Matrix transMatrix = display.getModeMatrix(1);
		Surface3DView[] currentItems = getItems();
		TraceGroup.minValue = Integer.MAX_VALUE;
		TraceGroup.maxValue = Integer.MIN_VALUE;
		double changeCriterion = 0.0D;
		double groupMax = 0.0D;
		double groupMin = 0.0D;
		boolean depthShading = false;
		boolean needsBuffer = false;
		depthShading = display.isDepthShading();
		boolean zBuffer = ((ViewerCanvas)display).zBufferOn;
		// Every item, extras included, gets the display's current flags, clip distances scaled by
		// 1000 and a link back to this group before its view is updated.
		for (int i = 0; i < currentSize; i++)
		{
			currentItems[i].gridColor = display.getBackgroundColor();
			currentItems[i].showGrid = display.isGridShown();
			currentItems[i].showLabels = display.isLabelsOn();
			currentItems[i].depthSort = display.isDepthSorted();
			currentItems[i].shading = display.isDepthShading();
			currentItems[i].clipEnabled = display.isClipping();
			currentItems[i].nearClip = 1000.0D * display.getNearClip();
			currentItems[i].farClip = 1000.0D * display.getFarClip();
			currentItems[i].itemDepths = this;
			currentItems[i].canvasSize = d;
			currentItems[i].pixelMode = zBuffer;
			if (currentItems[i].needsFaceBuffer || currentItems[i].needsEdgeBuffer) needsBuffer = true;
			if (currentItems[i].hasTransform())
			{
				currentItems[i].updateView(transMatrix, viewMatrix, projMatrix, currentItems[i].getTransform());
			}
			else currentItems[i].updateView(transMatrix, viewMatrix, projMatrix, null);
			TraceGroup.minValue = Math.min(TraceGroup.minValue, currentItems[i].minDepth);
			TraceGroup.maxValue = Math.max(TraceGroup.maxValue, currentItems[i].maxDepth);
		}
		// All items that need buffers share one index buffer of 2 * (height + width) entries, e.g.
		// 1400 for a 400 by 300 canvas; when none need it the buffer is dropped.
		if (needsBuffer || zBuffer)
		{
			this.indexBuffer = IntVector.resize(indexBuffer, 2 * (d.height + d.width), defaultSize);
			for (int i = 0; i < currentSize; i++)
			{
				currentItems[i].canvasSize = d;
				if (currentItems[i].needsFaceBuffer || currentItems[i].needsEdgeBuffer || ((ViewerCanvas)display).zBufferOn)
				{
					currentItems[i].edgePoints = indexBuffer;
					currentItems[i].edgeTexCoords = PdVector.resizeVectors(currentItems[i].edgeTexCoords, 2 * (d.height + d.width), 3);
				}
			}
		}
		else indexBuffer = null;
		// Depths are read only after every item has had updateView called with this paint's
		// matrices.
		fillValues();
		// After sorting, groupMin and groupMax are read from the first and last positions in
		// order; without sorting, order is the identity and a scan finds both.
		if (display.isSorting() && totalLength > 0)
		{
			ArraySorter.sort(totalLength, values, order);
			groupMin = values[order[0]];
			groupMax = values[order[totalLength - 1]];
		}
		else
		{
			groupMax = -Double.MAX_VALUE;
			groupMin = Double.MAX_VALUE;
			for (int i = 0; i < totalLength; i++)
			{
				if (values[i] > groupMax) groupMax = values[i];
				if (values[i] < groupMin) groupMin = values[i];
				order[i] = i;
			}
		}
		Surface3DView item;
		Enumeration en = extras.elements();
		// Mode -1 extras are painted first, unsorted and unshaded, so everything else is drawn
		// over them.
		while (en.hasMoreElements())
		{
			item = (Surface3DView)(en.nextElement());
			if (item.dragMode == -1 && item.active)
			{
				item.depthSort = false;
				item.shading = false;
				int viewsize = item.computeItemCount();
				for (int k = 0; k < viewsize; k++)
					item.paintItem(g, k, changeCriterion, 0.0D);
			}
		}
		double spread = groupMax - groupMin;
		boolean saturated = false;
		// When all depths are within 1e-10 the shading value is pinned at 1 instead of dividing by
		// a near-zero spread.
		if (spread < 1.0E-10d)
		{
			changeCriterion = 1.0D;
			saturated = true;
		}
		// A single array item owns every position, so no search for the owning item is needed.
		if (count == 1)
		{
			currentIndex = 0;
			if (items[currentIndex].active)
				for (int i = 0; i < totalLength; i++)
				{
					int k = order[i];
					if (depthShading && !saturated)
						changeCriterion = (values[k] - groupMin) / spread;
					items[currentIndex].paintItem(g, k - ranges[currentIndex][0], changeCriterion, values[k]);
				}
		}
		else
		{
			for (int i = 0; i < totalLength; i++)
			{
				int k = order[i];
				int fi = -1;
				// Finds the item whose start to end span covers position k; items with zero
				// elements have end below start and never match.
				for (int j = 0; j < count; j++)
					if (ranges[j][0] <= k && k <= ranges[j][1])
					{
						fi = j;
						break;
					}
				currentIndex = fi;
				// An inactive item's elements are skipped, but the loop still moves through the
				// sorted positions.
				if (!items[currentIndex].active) continue;
				if (depthShading && !saturated)
					changeCriterion = (values[k] - groupMin) / spread;
				items[currentIndex].paintItem(g, k - ranges[currentIndex][0], changeCriterion, values[k]);
			}
		}
		Surface3DView extra;
		// Items with showNormals have drawTitle called after all depth-ordered painting.
		for (int i = 0; i < currentSize; i++)
			if (currentItems[i].showNormals)
				currentItems[i].drawTitle(g);
		Enumeration ems = extras.elements();
		// Mode 1 extras are painted last, over everything else, with the last shading value
		// computed above.
		while (ems.hasMoreElements())
		{
			extra = (Surface3DView)(ems.nextElement());
			if (extra.dragMode == 1 && extra.active)
			{
				extra.depthSort = false;
				extra.shading = false;
				int viewsize = extra.computeItemCount();
				for (int k = 0; k < viewsize; k++)
					extra.paintItem(g, k, changeCriterion, 0.0D);
			}
		}
	}

	public TraceGroup()
	{
		new Matrix(4);
		defaultSize = 4;
		// The array starts with room for 20 items.
		capacity = 20;
		count = 0;
		items = new Surface3DView[capacity];
		ranges = new int[capacity][3];
		// The bounds array must exist before ensureName, which fills both corners.
		bounds = new PdVector[2];
		extras = new Vector<Object>();
		ensureName();
	}

	public final void ensureName()
	{
		// Resets to three dimensions, an empty layout, the default cube from -10 to 10 and a zero
		// center; values and order become null so the next updateOffsets allocates them.
		super.ensureName();
		dimensions = 3;
		totalLength = 0;
		values = null;
		order = null;
		bounds[0] = new PdVector(dimensions);
		bounds[1] = new PdVector(dimensions);
		center = new PdVector(dimensions);
		bounds[0].fill(-10.0D);
		bounds[1].fill(10.0D);
		center.fill(0.0D);
	}
}
