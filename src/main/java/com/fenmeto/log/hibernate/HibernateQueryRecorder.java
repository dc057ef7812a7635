/*
 * Log4J appender that treats each logged message as a query and groups the messages by the stack
 * trace of the calling thread. Each event becomes a QueryLog keyed by its trace string, and
 * TopXSet merges entries that share a trace, adding up their call counts and collecting their
 * distinct queries. When the number of recorded events reaches trigger, the most frequent traces
 * are printed and the set is cleared. activateOptions must run before append, because it creates
 * the set and loads the optional filter, which both selects events and renders traces.
 */
package com.fenmeto.log.hibernate;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4J appender that records the code locations issuing queries and, once the
 * trigger count is reached, logs the most frequently calling locations together
 * with the queries they executed.
 * 
 * Configurable parameters: top (maximum number of locations printed), trigger
 * (number of calls before printing), truncate (maximum printed query length,
 * disabled when not positive), filterClass (an IQueryRecorderTraceFilter
 * implementation) and enabled.
 */
public class HibernateQueryRecorder extends AppenderSkeleton {

    /**
     * Reports and filter-loading errors are written through this class-level logger.
     */
    static Logger logger = Logger.getLogger(HibernateQueryRecorder.class);
    /**
     * Null until activateOptions runs with enabled true; close checks for null before printing.
     */
    private TopXSet queries = null;
    /**
     * Copied into TopXSet when activateOptions runs, so a setTop call made after activation does
     * not change the current report size.
     */
    private int top = 10;
    /**
     * Compared with the number of recorded events, not with the number of distinct traces.
     */
    private int trigger = 100;
    /**
     * For example, with truncate 20 a 50-character query prints as its first 20 characters
     * followed by "...".
     */
    private int truncate = -1;
    private boolean enabled = true;
    private String filterClass;
    /**
     * Stays null when filterClass is blank or fails to load; then every event is recorded and
     * makeTrace uses its default format.
     */
    private IQueryRecorderTraceFilter traceFilter;

    @Override
    public void activateOptions() {
        super.activateOptions();

        if (enabled) {
            queries = new TopXSet(top);

            if (filterClass != null && filterClass.trim().length() > 0) {
                try {
                    // The named class needs a public no-argument constructor; any failure,
                    // including a failed cast, is logged and recording goes on without a filter.
                    traceFilter = (IQueryRecorderTraceFilter) Class.forName(filterClass).newInstance();
                } catch (Exception e) {
                    logger.error("Unable to load trace filter", e);
                }
            }
        }
    }

    /**
     * One code location, with its call count and the set of distinct query strings issued from it;
     * sorting puts higher counts first, so a count of 5 comes before 3.
     */
    private class QueryLog implements Serializable, Comparable<QueryLog> {
        private Set<String> queries = new HashSet<String>();
        private String trace;
        private Integer count;
        private static final long serialVersionUID = -5703835428615182261L;

        private QueryLog(String trace) {
            this.trace = trace;
            // A new entry stands for exactly one call; merging in TopXSet adds the counts.
            this.count = 1;
        }

        public int compareTo(QueryLog o) {
            return o.count - count;
        }

        @Override
        public boolean equals(Object obj) {
            return toString().equalsIgnoreCase(((QueryLog) obj).toString());
        }

        @Override
        public int hashCode() {
            return trace.hashCode();
        }

        @Override
        public String toString() {
            return trace;
        }

        /**
         * @return the count
         */
        public Integer getCount() {
            return count;
        }

        /**
         * @return the queries
         */
        public Set<String> getQueries() {
            return queries;
        }

        /**
         * @return the trace
         */
        public String getTrace() {
            return trace;
        }

        /**
         * @param newQuery
         */
        public void addQuery(String newQuery) {
            queries.add(newQuery);

        }

        /**
         * @param newQueries
         */
        public void addQueries(Set<String> newQueries) {
            queries.addAll(newQueries);
        }
    }

    /**
     * Map from trace string to its merged QueryLog; count is the number of events added since the
     * last print, not the map size.
     */
    private class TopXSet {
        private int max;
        private int count = 0;
        private Map<String, QueryLog> map;
        private static final long serialVersionUID = -5429618357729261775L;

        private TopXSet(int max) {
            this.max = max;
            map = new HashMap<String, QueryLog>();
        }

        public synchronized void add(QueryLog o) {
            // add it to the map
            count++;
            // Grouping is by exact trace string, so two calls from the same location with queries
            // A and B leave one entry with count 2 and queries {A, B}.
            QueryLog dupe = map.get(o.trace);
            if (dupe != null) {
                dupe.count += o.count;
                dupe.addQueries(o.getQueries());
            } else {
                map.put(o.trace, o);
            }
        }

        public QueryLog get(String key) {
            return map.get(key);
        }

        public int getCount() {
            return count;
        }

        /**
         * Ranks a copy of the entries by count, prints at most max of them and then clears all
         * state.
         */
        public synchronized void print() {
            // print the most frequent locations up to max, then reset the
            // recorded data.

            StringBuffer buffer = new StringBuffer();

            buffer.append("\n\n----------------------------------------------------------------------------------------------------------------------\n");
            buffer.append("Printing top [");
            buffer.append(max);
            buffer.append("] query calls executed: ");
            buffer.append(new StringBuilder("(Call count is [").append(count).append("])"));
            buffer.append("\n----------------------------------------------------------------------------------------------------------------------\n\n");

            int logCount = 0;
            Collection<QueryLog> values = map.values();
            // The map's values view cannot be sorted directly, so it is copied into a list first.
            LinkedList<QueryLog> all = new LinkedList<QueryLog>();
            all.addAll(values);
            Collections.sort(all);

            Set<String> queries = null;
            for (QueryLog log : all) {
                if (logCount < max) {
                    buffer.append("\t");
                    // Entries are numbered downward from max; with top 10 the most frequent is
                    // labelled 10, the next 9, and so on.
                    buffer.append(max - logCount);
                    buffer.append(". Code at:");
                    buffer.append("\n\n");
                    buffer.append(log.trace);
                    buffer.append("\n\twas called ");
                    buffer.append("[");
                    buffer.append(log.count);
                    buffer.append("]");
                    buffer.append(" times and executed queries:");
                    buffer.append("\n\n");
                    queries = log.getQueries();
                    for (String query : queries) {
                        buffer.append("\t");
                        if (truncate > 0 && query.length() > truncate) {
                            buffer.append(query.substring(0, truncate) + "...");
                        } else {
                            buffer.append(query);
                        }
                        buffer.append("\n");
                    }
                    buffer.append("\n----------------------------------------------------------------------------------------------------------------------\n");
                    logCount++;
                } else {
                    break;
                }
            }

            logger.info(buffer.toString());

            // reset count and map
            count = 0;
            // Clearing here makes the next report cover only events recorded after this one.
            map.clear();
        }
    }

    /**
     * Runs on the logging thread, so the captured stack includes that thread's frames up to the
     * logging call; the filter receives the raw array.
     */
    protected void append(LoggingEvent event) {
        if (isEnabled() && event != null && event.getMessage() != null) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            String query = event.getMessage().toString();

            // With no filter every event is recorded.
            if (traceFilter == null || traceFilter.isLog(trace, query)) {
                String strTrace = makeTrace(trace);
                QueryLog log = new QueryLog(strTrace);
                log.addQuery(query);

                queries.add(log);

                // Uses >=, so with trigger 100 the 100th recorded event prints the report; a
                // trigger of zero or less prints after every event.
                if (queries.getCount() >= trigger) {
                    queries.print();
                }
            }
        }
    }

    /**
     * Prints whatever was recorded since the last report, or just the header with a count of 0 if
     * nothing was.
     */
    public void close() {
        if (queries != null) {
            logger.info("Printing remaining queries on close");
            queries.print();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.Appender#requiresLayout()
     */
    public boolean requiresLayout() {
        // Output is built in print's own buffer, so no layout is used.
        return false;
    }

    /**
     * @return the top
     */
    public int getTop() {
        return top;
    }

    /**
     * @param top
     *            the top to set
     */
    public void setTop(int top) {
        this.top = top;
    }

    /**
     * @return the trigger
     */
    public int getTrigger() {
        return trigger;
    }

    /**
     * @param trigger
     *            the trigger to set
     */
    public void setTrigger(int trigger) {
        this.trigger = trigger;
    }

    /**
     * @return the filterClass
     */
    public String getFilterClass() {
        return filterClass;
    }

    /**
     * @param filter
     *            the filterClass to set
     */
    public void setFilterClass(String filter) {
        this.filterClass = filter;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled
     *            the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the truncate
     */
    public int getTruncate() {
        return truncate;
    }

    /**
     * @param truncate
     *            the truncate to set
     */
    public void setTruncate(int truncate) {
        this.truncate = truncate;
    }

    /**
     * With a filter the rendering is left entirely to it; otherwise each kept frame becomes a
     * tab-indented "class:method:file:line" line.
     */
    private String makeTrace(StackTraceElement[] trace) {
        if (traceFilter != null) {
            return traceFilter.makeTraceString(trace);
        }
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < trace.length; i++) {
            // Only frames whose class name starts with com.fenmeto, ignoring case, are kept. If
            // none match, the trace is empty and all such queries share one entry.
            if (trace[i].getClassName().toLowerCase().startsWith("com.fenmeto")) {
                buffer.append("\t");
                buffer.append(trace[i].getClassName());
                buffer.append(":");
                buffer.append(trace[i].getMethodName());
                buffer.append(":");
                buffer.append(trace[i].getFileName());
                buffer.append(":");
                buffer.append(trace[i].getLineNumber());
                buffer.append("\n");
            }
        }

        return buffer.toString();
    }
}
