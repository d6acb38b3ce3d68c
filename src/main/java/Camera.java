/**
 * Defines a camera model. Additionally it handles different interaction modes
 * like panning, rotating and zooming.
 */
final public class Camera extends NamedObject {
	/**
	 * Distance used in projection.data[2][2]; setting it only takes effect on the next
	 * updateMatrices.
	 */
	public double focal=1000;
	/**
	 * Number of world units across the shorter window side; also scales panning and the default
	 * clip planes.
	 */
	public double extent=10;
	public PdVector translation=new PdVector(3);
	public PdVector viewDirection=new PdVector(3);
	public PdVector upVector=new PdVector(3);
	public PdVector worldUp=new PdVector(3);
	public double angle=0;
	
  public Axis nearClip;
  public Axis farClip;
  /**
   * Initialized from the default extent, so near = 10 and far = -10; near is kept at or above far.
   */
  public double nearValue=extent, farValue=-extent;
	
  public boolean dirty;

  public Matrix projection=new Matrix(4);
  public Matrix projectionInverse=new Matrix(4);
  public Matrix modelView=new Matrix(4);
  public Matrix modelViewInverse=new Matrix(4);
  public Matrix deltaModel=new Matrix(4);
  public Matrix deltaModelInverse=new Matrix(4);
  public Matrix viewProjection     = new Matrix(4);
  public Matrix viewProjectionInverse = new Matrix(4);

  public int interactionMode;
	
  public int projectionMode;

  public double height, width;

  public double zoom=1;
  public double lastExp;
  public double lastX, lastY;
  public PdVector lastSpherePoint = new PdVector(3);
  public PdVector spherePoint = new PdVector(3);
  public PdVector axis = new PdVector(3);
  public PdVector centerPoint = new PdVector(4);

  public double[] previousCoords = new double[2];
  public double[] coords=new double[2];
  public Camera(ViewerCanvas canvas, int mode) {
    super();

    this.projectionMode=mode;
    nearClip=new Axis(AppConfig.getMessage("nearClip"), this);
    farClip=new Axis(AppConfig.getMessage("farClip"), this);
    ensureName();
  }

/** initializes the parameters and matrices */
public void ensureName() {
  super.ensureName();

  // Both ranges reach twice the near-far gap beyond the defaults. With 10 and -10 the gap is 20,
  // so near spans -30..50 and far spans -50..50.
  nearClip.setBounds(nearValue-2*(nearValue-farValue),nearValue+2*(nearValue-farValue),.1, 1);
  nearClip.value=nearValue;
  nearClip.ensureName();
  farClip.setBounds(farValue-2*(nearValue-farValue),nearValue+2*(nearValue-farValue),.1, 1);
  farClip.value=farValue;
  farClip.ensureName();

  dirty=false;

  lastSpherePoint.set(0,0,1);
  centerPoint.set(0,0,0,1);

  projection.setIdentity();
  projectionInverse.setIdentity();
  modelView.setIdentity();
  modelViewInverse.setIdentity();
  deltaModel.setIdentity();
  deltaModelInverse.setIdentity();
  viewProjection.setIdentity();
  viewProjectionInverse.setIdentity();
  updateMatrices();

  // Mode 0 uses an oblique view with z up. Mode 1 looks along -z with y up, mode 2 along +y and
  // mode 3 along -x, both with z up.
  switch(projectionMode) {
    case 0 :
      viewDirection.set(0.1,0.6,-0.4);
      worldUp.set(0,0,1);
      break;
    case 1 :
      viewDirection.set(0,0,-1);
      worldUp.set(0,1,0);
      break;
    case 2 :
      viewDirection.set(0,1,0);
      worldUp.set(0,0,1);
      break;
    case 3 :
      viewDirection.set(-1,0,0);
      worldUp.set(0,0,1);
      break;
    default:
      Console.error("unkown projection mode = "+projectionMode, this);
  }
  // Starts up from worldUp; updateFrame then makes it orthogonal to the view direction.
  upVector.copyFromVector(worldUp);
  setCenter(new PdVector(0,0,0));
  updateFrame();
}

/** updates the projection part of the viewProjection matrix */
private void updateMatrices() {

  // Skipped only while both sizes are still zero, which is the case before the first setSize.
  if(width<=0 && height<=0) return;

  // The shorter side spans extent units, so 800x600 with extent 10 gives 60 pixels per unit. Y is
  // negated because window y grows downward.
  projection.data[0][0] = Math.min(width, height)/extent;
  projection.data[1][1] = -Math.min(width,height)/extent;
  // Pixel center of the window, e.g. (800-1)/2 = 399.5.
  projection.data[0][3] = (width-1) /2;
  projection.data[1][3] = (height-1)/2;
  // The inverse of scale-plus-offset is x = (px - cx)/sx, so only the diagonal and offset entries
  // change.
  projectionInverse.data[0][0] = 1/projection.data[0][0];
  projectionInverse.data[1][1] = 1/projection.data[1][1];
  projectionInverse.data[0][3] = -projection.data[0][3]/projection.data[0][0];
  projectionInverse.data[1][3] = -projection.data[1][3]/projection.data[1][1];

  projection.data[2][2] = focal;
  projectionInverse.data[2][2] = 1/focal;

  viewProjection.setProduct(projection, modelView);
  viewProjectionInverse.setProduct(modelViewInverse, projectionInverse);
}

/** sets window size, should always be called after resizing the view */
public void setSize(double width, double height) {
  if(width<=0 || height<=0) {
  	return;
  }
  this.width=width;
  this.height=height;
  updateMatrices();
}

/** puts the projectionCenter point the specified point */
public void setCenter(PdVector p) {
  // Makes p map to the view origin: the translation column becomes -R*p and the inverse
  // translation becomes p itself. p needs at least 3 entries; a 4th meets the just-zeroed column
  // and adds nothing.
  int n=p.size();
  for(int i=0; i<3; i++) {
    modelView.data[i][3]=0;
    for(int j=0; j<n; j++)
      modelView.data[i][3]-=modelView.data[i][j]*p.data[j];
    modelViewInverse.data[i][3]=p.data[i];
  }
  viewProjection.setProduct(projection, modelView);
  viewProjectionInverse.setProduct(modelViewInverse, projectionInverse);
}

public boolean update(Object o) {
  if(o==nearClip) {
    // Dragging near below far pushes far along, so near >= far holds.
    if(nearClip.value<farClip.value) farClip.setValue(nearClip.value);
    return super.update(null);
  }
  else if(o==farClip) {
    if(farClip.value>nearClip.value) nearClip.setValue(farClip.value);
    return super.update(null);
  }
  else
    return super.update(o);
}

/** sets the viewing direction */
public void setViewDirection(PdVector vd) {
	// Read before the direction changes, so the same tilt relative to worldUp can be restored
	// afterwards.
	double angleBefore = this.getAngle();
	viewDirection.copyFromVector(vd);
	this.updateFrame();
	// keep the up vector as much as possible
	this.rotateUp(angleBefore);
    return;
}
/** gets the normalized viewing direction */
public PdVector getViewDirection() {
  // Row 2 of modelView holds -scale*viewDirection, so dividing by the scale gives a unit vector.
  double s=getScale();
  for(int i=0; i<3; i++)
    viewDirection.data[i] = -modelView.data[2][i]/s;
  return viewDirection;
}
/**
 * scales the model view matrix such that its scale becomes the given value.
 */
public void setScale(double s) {
  // The argument is a target scale, turned into a factor here: current 2, target 3 gives 1.5. The
  // translation column scales with the rows, so the center point stays fixed.
  s/=getScale();
  for(int i=0; i<3; i++) {
    for(int j=0; j<3; j++) {
      modelView.data[i][j]*=s;
      modelViewInverse.data[i][j]/=s;
    }
    modelView.data[i][3]*=s;
  }
  viewProjection.setProduct(projection, modelView);
  viewProjectionInverse.setProduct(modelViewInverse, projectionInverse);
}
/** gets the current scaling value */
public double getScale() {
  // All three rotation rows have this length, because updateFrame writes each as scale times a
  // unit vector.
  return Math.sqrt(modelView.data[2][0]*modelView.data[2][0]
                  +modelView.data[2][1]*modelView.data[2][1]
                  +modelView.data[2][2]*modelView.data[2][2]);
}
/** gets the normalized up vector */
public PdVector getUpVector() {
  double s=getScale();
  for(int i=0; i<3; i++)
    upVector.data[i] = modelView.data[1][i]/s;
  return upVector;
}
/**
 * rebuilds the model view matrices from the view direction and the up vector,
 * keeping the current center point.
 */
private void updateFrame() {
  // store the center point
int ind=0;
  // Saves the center before the rows are rewritten; setCenter restores it for the new orientation.
  do {translation.data[ind] = modelViewInverse.data[ind][3];} while (++ind<3);
  

  viewDirection.normalize();
  PdVector vk=new PdVector(3);
  PdVector vj=upVector.orthogonalComponent(null, viewDirection);
  // If up is parallel to the view direction, its orthogonal part is zero. Up is nudged along y,
  // then z, until the projection is nonzero; upVector itself stays changed.
  if(!vj.normalize()) {
  	upVector.data[1] += 1.0f;
  	vj = upVector.orthogonalComponent(null, viewDirection);
  	if (!vj.normalize())
  	{
  		upVector.data[2] += 1.0f;
  		vj = upVector.orthogonalComponent(null, viewDirection);
  		if (!vj.normalize())
  		{
  			upVector.data[2] += 1.0f;
      		vj = upVector.orthogonalComponent(null, viewDirection);
  		}
  	}
  }
  // Right = view x up, so the rows (right, up, -view) put the view direction on -z.
  vk.cross(viewDirection, vj);
  
  // Read before the rows are overwritten, so the zoom survives the rebuild.
  double s=getScale();
  

  ind=0;
  do
  {
    modelView.data[0][ind] = s*vk.data[ind];
    modelView.data[1][ind] = s*vj.data[ind];
    modelView.data[2][ind] = -s*viewDirection.data[ind];
    modelViewInverse.data[ind][0] = vk.data[ind]/s;
    modelViewInverse.data[ind][1] = vj.data[ind]/s;
    modelViewInverse.data[ind][2] = -viewDirection.data[ind]/s;
    modelViewInverse.data[ind][3] = -modelView.data[ind][3];
  } while (++ind<3);

  setCenter(translation);

  // recompute viewProjection matrices
  viewProjection.setProduct(projection, modelView);
  viewProjectionInverse.setProduct(modelViewInverse, projectionInverse);

	}

/** applies delta matrix */
public void applyDelta() {
    // modelView and its inverse must change together; deltaModel and deltaModelInverse must be set
    // as a matching pair first.
    modelView.multiplyBy(deltaModel);
    viewProjection.setProduct(projection, modelView);
    modelViewInverse.multiplyByInverse(deltaModelInverse);
    viewProjectionInverse.setProduct(modelViewInverse, projectionInverse);
}
/** update matrices for dragging (rotating and zooming or panning) */
public void dragRotate(int x, int y) {
    ViewerCanvas.computeNdc(coords, x,y,(int)width,(int)height);

    deltaModel.setIdentity();
    deltaModelInverse.setIdentity();

    // zoom
    if(interactionMode==1) {
      // The zoom factor is exp of the change in x+y since the previous step, so the steps multiply
      // to exp of the total drag. A change of 0.5 scales by about 1.65.
      double exp=Math.exp(coords[0] + coords[1]);
      double q=exp/lastExp;
      deltaModel.data[0][0]=q;
      deltaModel.data[1][1]=q;
      deltaModel.data[2][2]=q;
      deltaModelInverse.data[0][0]=1.0/q;
      deltaModelInverse.data[1][1]=1.0/q;
      deltaModelInverse.data[2][2]=1.0/q;
      zoom*=q;
      lastExp=exp;
    }
    // translate
    else if(interactionMode==3||projectionMode!=0) {
      // convert normalized coordinates to a translation in the view plane
      double newX = coords[0]*extent/2;
      double newY = coords[1]*extent/2;
      // Pans by the change since the last step: an ndc change of 1 with extent 10 moves 5 units.
      double dx = newX - lastX;
      double dy = newY - lastY;
      deltaModel.data[0][3]=dx;
      deltaModel.data[1][3]=dy;
      deltaModelInverse.data[0][3]=-dx;
      deltaModelInverse.data[1][3]=-dy;
      lastX=newX;
      lastY=newY;
    }
    // rotate
    else if(interactionMode==0) {
      // store current ndc coordinates in sphere
      spherePoint.setStereographic(coords[0], coords[1]);

      // get the angle between these and the last recorded vector
      // acos of unit vector dot product gives angle.
      double dot=0;
      for (int i=0; i<spherePoint.data.length; i++)
        dot+=spherePoint.data[i]*lastSpherePoint.data[i];
      double angle = Math.acos(dot);
      // Returns without updating lastSpherePoint, so tiny moves add up against the older point
      // instead of being lost.
      if (angle < 1.0e-10)  return;

      // compute the rotation axis
      axis.cross(lastSpherePoint, spherePoint);
      // re-record the new vector into the old one
      lastSpherePoint.copyFromVector(spherePoint);

      // Parallel points give no axis; the new point is already recorded, so the next step starts
      // from it.
      if (axis.norm() < 1.0e-10)  return;

      // else set the rotation matrix.
      if(!MatrixUtil.setRotation(deltaModel, axis, angle))
        return;
      deltaModelInverse.setInverseOf(deltaModel);
    }
    else
      return;
    modelView.multiplyBy(deltaModel);
    viewProjection.setProduct(projection, modelView);
    modelViewInverse.multiplyByInverse(deltaModelInverse);
    viewProjectionInverse.setProduct(modelViewInverse, projectionInverse);
  }
  /**
   * initializes the drag state (zoom, translation and last sphere point)
   * at the given window position.
   */
  public void startDrag(int x, int y) {
    // normalized coordinates of the start position
    ViewerCanvas.computeNdc(previousCoords, x,y,(int)width,(int)height);

    // These baselines make the first drag step an identity (q = 1, dx = dy = 0).
    lastExp=Math.exp(previousCoords[0] + previousCoords[1]);
    lastX=previousCoords[0]*extent/2;
    lastY=previousCoords[1]*extent/2;

    lastSpherePoint.setStereographic(previousCoords[0], previousCoords[1]);
  }

  /**
   * Sets the object zoom level to a value.
   *
   * @param z new zoom level of the object.
   */
  public void setZoom(double z) {
      // Target scale extent/(1.2*z): a length z then spans five sixths of the shorter window
      // side, so a model whose diagonal is z fits in with a margin.
      setScale(extent/(1.2*z));
  }

  /** rotates the up vector around the view direction by the given amount of degrees,
   * starting from the component of worldUp orthogonal to the view direction */
  public void rotateUp(double degrees) {
      PdVector v = getViewDirection();
      // Up angle 0 means up equals worldUp projected onto the plane orthogonal to the view
      // direction.
      PdVector v2 = worldUp.orthogonalComponent(null,v);
      v2.normalize();
      // find left axis
      PdVector v3 = PdVector.crossProduct(v2, v);
      // new up vector
      double rad = degrees*(Math.PI/180);
      // 0 degrees gives v2 and 90 degrees gives v3.
      upVector.setLinearCombination(Math.cos(rad), v2, Math.sin(rad), v3);
      this.updateFrame();
  }
  /** returns the current up angle in degrees depending on the current viewDirection
   */
  public double getAngle() {
  	// computes current angle from matrix
  	PdVector v = getViewDirection();
  	PdVector v2 = worldUp.orthogonalComponent(null,v);
  	// The result is also kept in the angle field.
  	angle = PdVector.signedAngle(getUpVector(), v2, v) * 180.0/Math.PI;
  	return angle;
  }

}
