import java.io.Serializable;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  *   NamedObject is the base class of named objects.
  *   NamedObjects have a tagset to distinguish them from other NamedObjects.
  *   NamedObjects have a parent and an optional set of dependents which receive 
  *   update notifications.
  */

public abstract class NamedObject implements Updatable, Cloneable, Serializable {

  /**
   * This counter increases any time a new object is created.
   */
  public static int instanceCount = 0;

  /** The name of the object.                                               */
  public String name;
  /** The tagset of the object (similar to auxData)                         */
  public BitSet tags;
  /** Parent updatable object of this object                                */
  public transient Updatable parent;
  /** Dependent updatable objects.                                          */
  public transient Vector dependents;
  /** Container storing all used children indexed by their names.           */
  public transient Hashtable children;
  /** Info Element stores PsInfo                                            */
  public transient Element info;

  /**************************************************************************
   *********************** Universal Set Methods ****************************
   *************************************************************************/

  /**
   * Gives an object a unique name if no name has been given so far.       */
  public void ensureName()
  {
    // The suffix is the counter at call time, not at creation: after five constructions this
    // yields "object_5".
    if ( name == null )
      name = "object_" + instanceCount; 
  }

  /**
   * PsObject duplicator which needs the cloneable interface and uses 
   * overwriting of the clone-method which is defined in the lang package
   * and declares CloneNotSupportedException as thrown exception.
   */
  public Object clone()
    {
      NamedObject newPo = null;
      try {
        // Object.clone copies the fields without running a constructor, so instanceCount is not
        // increased for the copy.
        newPo = (NamedObject) super.clone();
      }
      catch(CloneNotSupportedException e) {
        e.printStackTrace();
        return null;
      }
      // be sure to clone even reference objects!!!!!!!!
      if (tags!=null) newPo.tags = (BitSet) tags.clone();
      // The copy gets its own tags, so setTag on it leaves the original unchanged. It also starts
      // detached, with no parent, dependents, children or info, so updates of one never reach the
      // other.
      newPo.parent     = null;
      newPo.dependents = null;
      newPo.children   = null;
      newPo.info       = null;
      // A null name becomes "" in the copy, so ensureName on the copy will not replace it.
      newPo.name = getName();
      return newPo;
    }
/**
   * Checks the exception object against this object and its children.
   * If no exception object is given this object is used. Returns false if
   * the exception object is neither this object nor one of its children,
   * otherwise true. The visibility of all other children is queried but
   * does not change the result.
   */
  public final boolean checkVisibility(Object exception)
    {
      // Without children every caller is accepted and nothing is queried.
      if ( children==null )
        return true;
      // take this object the exception object if there is no exception
      if ( exception==null )
        exception = this;
      // check if exception is container or child (else do not update)
      if ( exception!=this && !children.contains(exception) )
        return false;
      // query the visibility of all other components
      Enumeration e = children.elements();
      while (e.hasMoreElements())
        {
          Element element = (Element) e.nextElement();
          if (element==exception) continue;
          // Only the call matters here; its result does not affect the return value.
          element.isShowing();
        }
      return true;
    }

  /**********************************************************************
   *********                  Child Set Methods                  **********
   **********************************************************************/

  /**
   *	Adds a child to the children container of the object. Returns true if the
   * child could be added.
   */
  public final boolean addChild(String childName, Element child)
    {
      // A new table is empty, so it needs no duplicate check. An existing child is never replaced;
      // the call returns false instead.
      if (children==null)
        children = new Hashtable();
      else if (hasChild(childName))
        return false;
      // Hashtable rejects a null name or child with a NullPointerException.
      children.put(childName, child);
      // The child named "Info" is also kept in info for direct access.
      if ("Info".equals(childName))
        info = child;
      return true;
    }

  /**
   * Gets a child of the current objects children by its name.
   */
  public final Element getChild(String childName)
    {
      if ( children==null )
        return null;
      return (Element) children.get(childName);
    }
  
  /**
   * Creates an object, increments the instance counter and resets
   * the tagset and all references.
   */
  public NamedObject()
    {
      instanceCount++;
      tags        = null;
      parent      = null;
      dependents  = null;
      children    = null;
      info        = null;
    }

 /**
   * Creates a header of the Object in a string.
   */
  public String toString()
    {
      StringBuffer buffer = new StringBuffer("");
      buffer.append("PsObject.toString(): " + super.toString() + "\n");
      buffer.append("\t ******* jv.object.PsObject *************\n");
      buffer.append("\t Name = " + name + 
                                "  Version = " + "2.00.008" + 
                    " by " + AppConfig.getAuthors()+"\n");
      buffer.append("\t m_tag = " + tags + "\n");
      return buffer.toString();
    }

  /**
   * Gets the name of the object, or an empty string if it has no name. */
  public final String getName() 
  { 
    if ( name==null )
      return "";
    return name; 
  }

  /**
   * Checks if object has a child with a certain name.
   */
  public final boolean hasChild(String childName)
    {
      if ( children==null )
        return false;
      return children.containsKey(childName);
    }

  /**
   * Gives a name to the object, a null name is ignored.               */
  public void setName(String newName) 
  { 
    if ( newName == null )
      return;
    name = newName; 
  }
  
  /**
   * Default update method which notifies all dependents and the parent.
   * Returns false if the caller is neither this object, null, nor a child.
   */
  public boolean update(Object o)
    {
      // contains compares the children's values, not their names. A caller that is this object or
      // a child queries visibility and then notifies. A null caller skips the query but still
      // notifies. Any other object returns false and notifies no one.
      if ( o!=this && (o==null || children==null || !children.contains(o)) )
        {
          // the caller is neither this object nor a child
          if ( o!=null )
            return false;
        }
      else
        checkVisibility(o);
      
      // Dependents always receive this object, not the original caller, and their results are
      // ignored.
      if ( dependents!=null )
        {
          Enumeration e = dependents.elements();
          while (e.hasMoreElements())
            ((Updatable) e.nextElement()).update(this);
        }

      // The parent's result becomes the result of this call.
      if ( parent!=null )
        return parent.update(this);
      else
        return true;
    }

  /**
   * Set a bit of the tagset of the PsObject.
   */
  public final void setTag(int bit)
    {
      if (tags==null)
        tags = new BitSet(32);
      // The argument is a bit index, not a mask: setTag(3) sets bit 3. The set grows past 32 bits
      // as needed, and a negative index throws IndexOutOfBoundsException.
      tags.set(bit);
    }
}
