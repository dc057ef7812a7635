/*
 * Command-line check that resolves the TXT records of a fixed host through the DNSCache singleton,
 * prints how long the lookup took, then prints every value of each returned attribute.
 */
package com.fenmeto.net.dns;

import java.util.Enumeration;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.io.FileUtils;

public class TestCacheableDNSLookup {

    public static void main(String[] args) {
        try {
            System.out.println("Caching entries to " + FileUtils.getTempDirectory());

            String host = "pobox.com";
            String type = "TXT";

            long time = System.currentTimeMillis();
            // Passes no server, so the query goes to the provider's default; the elapsed time
            // covers the whole cache lookup.
            Attributes attrs = DNSCache.getInstance().lookup("pobox.com", "TXT");
            System.out.println("Lookup done in " + (System.currentTimeMillis() - time) + " milliseconds");

            Attribute attr = null;

            Enumeration<? extends Attribute> enm = attrs.getAll();

            // The outer check only separates the no-records message from the print loop.
            if (enm.hasMoreElements()) {
                while (enm.hasMoreElements()) {
                    attr = enm.nextElement();

                    for (int i = 0; i < attr.size(); i++) {
                        System.out.println(attr.get(i));
                    }
                }
            } else {
                System.out.println("No records of type " + type + " for " + host);
            }

        } catch (Exception e) {
            // Any exception is printed and main returns normally.
            e.printStackTrace();
        }
    }

}
