package com.fenmeto.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/** 
 * Utility class which initialises a list of available locales. Keeps it in memory to avoid having to reload 
 * on each pass. Creates simple LocaleObject objects to keep in the collection
 */
public final class LocaleCache
{
  /**
   * Ordering uses the display name only, so two locales with the same name compare as equal. The
   * setters make instances mutable.
   */
  public static final class LocaleObject implements Serializable, Comparable<LocaleObject>
  {
    
    private static final long serialVersionUID = -1068617879486541554L;
    
    private String id;
    private String name;
    
    private LocaleObject(final String id, final String name) {
      this.id = id;
      this.name = name;
    }
    public String getId()
    {
      return id;
    }
    
    /**
     * @param id the id to set
     */
    public void setId(final String id)
    {
      this.id = id;
    }
    public String getName()
    {
      return name;
    }
    
    /**
     * @param name the name to set
     */
    public void setName(final String name)
    {
      this.name = name;
    }
    
    @Override
    public int compareTo(LocaleObject o)  {
      return name.compareTo(o.name);
    }
    
    
    
  }
  
  
  // Class data
  // -------------------------------------------------------------------
  private final static LocaleCache instance = new LocaleCache();
  
  private List<LocaleObject> locales;
  
  /**
   * The default constructor is private to prevent external instantiation and, consequently, extension.
   * All methods and variable, therefore, are global.
   */
  private LocaleCache() {
  }

  /**
   * The list is built once, on the first call, with names in the default locale at that moment,
   * and sorted by name. Every caller gets the same list object, so changes made through it are
   * seen by all later callers.
   */
  public final static synchronized List<LocaleObject> getLocales() {
    if (instance.locales==null) {
      // Initialise the vector 
      final Locale locales[] = Locale.getAvailableLocales();
      instance.locales = new Vector<LocaleObject>(locales.length);
      for (int i=0; i<locales.length; i++) {
        // The id is in Locale.toString() form, such as "en_US".
        instance.locales.add(new LocaleObject(locales[i].toString(), locales[i].getDisplayName()));
      }
      Collections.sort(instance.locales);
    }
    return instance.locales;
  }
  

}
