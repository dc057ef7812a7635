/*
 * Collects references from HTML as a Swing HTML parser callback: image sources and mailto links
 * are gathered into lists, and a BASE tag's href is remembered. Start tags and simple tags share
 * one handler. Results are read through the getters after parsing, and each list stays null until
 * its first match.
 */
package com.fenmeto.mail;

import java.util.LinkedList;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class MessageContentParser extends HTMLEditorKit.ParserCallback {
  
  private List<String> imgRefs = null;
  private List<String> mailtoRefs = null;
  private String baseHref = null;
  private boolean includeHTTPImageRefs = false;
  
  
  public MessageContentParser() {
    super();
  }

  public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
    handleSimpleTag(t, a, pos);
  }
  
  /**
   * Image sources are matched on a trimmed, lower-cased copy but stored trimmed in their original
   * case. cid references are always kept, http ones (https included) only with
   * includeHTTPImageRefs, and other relative paths only while no base href is known; paths
   * starting with / are never kept. For example, src=" CID:logo " is stored as "CID:logo".
   */
  public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
    if (t.equals(HTML.Tag.IMG)) {
      String attr = (String) a.getAttribute(HTML.Attribute.SRC);
      String lattr = null;
      if (attr != null) {
        attr = attr.trim();
        lattr = attr.toLowerCase();
        if (lattr.startsWith("cid")) {
          if (imgRefs == null) {
            imgRefs = new LinkedList<String>();
          }
          imgRefs.add(attr);
        }else if(includeHTTPImageRefs && lattr.startsWith("http")){
          if (imgRefs == null) {
            imgRefs = new LinkedList<String>();
          }
          imgRefs.add(attr);
        } else if (baseHref == null && !lattr.startsWith("http")
                   && !lattr.startsWith("/")) {
          if (imgRefs == null) {
            imgRefs = new LinkedList<String>();
          }
          imgRefs.add(attr);
        }
      }
    } else if (t.equals(HTML.Tag.A)) {
      String attr = (String) a.getAttribute(HTML.Attribute.HREF);
      String lattr = null;
      if (attr != null) {
        attr = attr.trim();
        lattr = attr.toLowerCase();
        // Any href beginning with mailto, in any letter case, is stored trimmed.
        if (lattr.startsWith("mailto")) {
          if (mailtoRefs == null) {
            mailtoRefs = new LinkedList<String>();
          }
          mailtoRefs.add(attr);
        }
      }
    } else if (t.equals(HTML.Tag.BASE)) {
      // Set when the tag is reached, so only images after it are affected; a BASE tag without an
      // href resets it to null.
      this.baseHref = (String) a.getAttribute(HTML.Attribute.HREF);
    }
  }

  public List<String> getImgRefs() {
    return imgRefs;
  }

  public List<String> getMailtoRefs() {
    return mailtoRefs;
  }

  /**
   * @return String
   */
  public String getBaseHref() {
    return baseHref;
  }

  /**
   * @param baseHref String
   */
  public void setBaseHref(String baseHref) {
    // Setting this before parsing stops plain relative image paths from being collected.
    this.baseHref = baseHref;
  }
  
  /**
   * @return the includeHTTPImageRefs
   */
  public boolean isIncludeHTTPImageRefs() {
    return includeHTTPImageRefs;
  }

  /**
   * @param includeHTTPImageRefs the includeHTTPImageRefs to set
   */
  public void setIncludeHTTPImageRefs(boolean includeHTTPImageRefs) {
    this.includeHTTPImageRefs = includeHTTPImageRefs;
  }
  
}
