/*
 * Accumulates per-pattern URL measures in a keyed table and hands them off as periodic snapshots.
 * update folds each URLPatternData batch into count/sum pairs under the data key. It adds the same
 * values into a shared summary measure's summary list. It also merges the batch's slow, error,
 * healthy and stalled entries into lists that are sorted slowest first and capped. getMeasureTbl
 * and getSummaryMeasures return the accumulated table and start a fresh one, cutting the pair list
 * to the older 18-entry layout when PropsManager reports an older agent; the static
 * defaultPatternData list seeds every fresh table and is resized by the two static helpers.
 */
package com.eg.jtm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Two shapes share this class: a per-pattern measure built with a name and read through
 * getMeasureTbl, and a summary measure built without one, written by update on the pattern
 * measures and read through getSummaryMeasures.
 */
public class URLPatternMeasure {

    /**
     * Set by update and cleared whenever a snapshot method swaps in a fresh table, so it tells
     * whether data arrived since the last snapshot.
     */
    boolean modified = false;
    private String pName;
    /**
     * Holds an ArrayList of Double pairs under the data key, and for each list key either the
     * placeholder string or an ArrayList of MethodInfo; the error-exists key is present only after
     * a merge that leaves the error list non-empty.
     */
    private Hashtable pMeasureHT;
    private static final Double defaultMeasure = new Double(0);
    /**
     * Shared by every instance as the starting value of the data slot; update stores new lists
     * instead of writing into it.
     */
    private static final List<Double> defaultPatternData = new ArrayList<Double>();
    /**
     * Kept outside the table, so it survives snapshots and holds the last computed value until an
     * update with a response and a positive count replaces it.
     */
    private double averageResponseTime = 0.0;
    private static final String ERROR_URL_EXISTS = "ERROR_URL_EXISTS";
    /**
     * Number of list entries, nine count/sum pairs, kept for older agents; longer lists are cut to
     * this length.
     */
    private static int old_measure_count = 18;

    private static final String PATTERN_DATA = "patternData";
    private static final String SLOW_URL_LISTS = "SlowURLLists";
    private static final String ERROR_URL_LISTS = "ErrorURLLists";
    private static final String ALL_URL_LISTS = "AllURLLists";
    private static final String STALLED_URL_LISTS = "StalledURLLists";

    private static final String SLOWURL_THREAD_LISTS = "SlowURLThreadLists";
    private static final String ERRORURL_THREAD_LISTS = "ErrorURLThreadLists";
    private static final String STALLEDURL_THREAD_LISTS = "StalledURLThreadLists";

    private static final String HEALTHYURL_THREAD_LISTS = "HealthyURLThreadLists";
    /**
     * Placeholder stored in each list slot until a merge puts an ArrayList there; readers test the
     * slot with instanceof rather than for null.
     */
    private static final String HYPEN_STRING = "-";

    static {
        // Two zero entries per sub-component name, one for a count and one for a sum; with a
        // length of 12 the default list holds 24 zeros.
        int subCompNameLen = PropsManager.getSubCompNameLength();
        for (int i = 0; i < subCompNameLen; i++) {
            defaultPatternData.add(defaultMeasure);//0
            defaultPatternData.add(defaultMeasure);//1
        }
    }

    /**
     * Builds the summary shape, whose table holds only the summary key; update reads the measure
     * passed as summaryMeasure through that key.
     */
    URLPatternMeasure() {
        pName = "SUMMARY_PATTERN";
        pMeasureHT = new Hashtable();
        pMeasureHT.put(pName, defaultPatternData);
    }

    /**
     * Builds the per-pattern shape with zeroed data and every list slot set to the placeholder.
     */
    URLPatternMeasure(String name) {
        pName = name;
        pMeasureHT = new Hashtable<String, Object>();
        pMeasureHT.put("patternData", defaultPatternData);
        pMeasureHT.put("SlowURLLists", HYPEN_STRING);
        pMeasureHT.put("ErrorURLLists", HYPEN_STRING);
        pMeasureHT.put("AllURLLists", HYPEN_STRING);
        pMeasureHT.put("StalledURLLists", HYPEN_STRING);
        pMeasureHT.put(HEALTHYURL_THREAD_LISTS, HYPEN_STRING);
        pMeasureHT.put("SlowURLThreadLists", HYPEN_STRING);
        pMeasureHT.put("ErrorURLThreadLists", HYPEN_STRING);
        pMeasureHT.put("StalledURLThreadLists", HYPEN_STRING);

    }

    /**
     * Returns a shallow copy of the accumulated table and replaces the live table with a fresh
     * default one, so each call hands over only what arrived since the previous call; the lists
     * inside the copy are the same objects the live table held.
     */
    public Hashtable getMeasureTbl() {
        ArrayList patternResultsmany;
        Hashtable ht = (Hashtable) pMeasureHT.clone();
        modified = false;
        pMeasureHT = new Hashtable<String, Object>();
        pMeasureHT.put(PATTERN_DATA, defaultPatternData);
        pMeasureHT.put(SLOW_URL_LISTS, HYPEN_STRING);
        pMeasureHT.put(ERROR_URL_LISTS, HYPEN_STRING);
        pMeasureHT.put(ALL_URL_LISTS, HYPEN_STRING);
        pMeasureHT.put(STALLED_URL_LISTS, HYPEN_STRING);
        pMeasureHT.put(HEALTHYURL_THREAD_LISTS, HYPEN_STRING);
        pMeasureHT.put(SLOWURL_THREAD_LISTS, HYPEN_STRING);
        pMeasureHT.put(ERRORURL_THREAD_LISTS, HYPEN_STRING);
        pMeasureHT.put(STALLEDURL_THREAD_LISTS, HYPEN_STRING);

        // Older agents read only the first 18 entries, so the data list inside the returned copy
        // is cut in place.
        if (!PropsManager.isNewAgent()) {
            patternResultsmany = (ArrayList) ht.get(PATTERN_DATA);
            getBackWardCompatibalityResult(patternResultsmany);

        }
        return ht;
    }

    /**
     * Drops entries from the end down to index old_measure_count: a list of 24 loses indices 23 to
     * 18 and keeps 18, while a list of 18 or fewer is left as is.
     */
    private void getBackWardCompatibalityResult(ArrayList patternResultsmany) {
        int size = patternResultsmany.size();
        if (size > old_measure_count) {
            for (int i = size - 1; i >= old_measure_count; i--) {
                patternResultsmany.remove(i);
            }
        }
    }

    /**
     * Same snapshot-and-reset as getMeasureTbl for a summary measure; the fresh table gets only
     * the summary key with the default list.
     */
    public Hashtable getSummaryMeasures() {
        ArrayList summaryOfURLPatternMeasures;
        Hashtable ht = (Hashtable) pMeasureHT.clone();
        modified = false;
        pMeasureHT = new Hashtable<String, Object>();
        pMeasureHT.put("SUMMARY_PATTERN", defaultPatternData);

        if (!PropsManager.isNewAgent()) {
            summaryOfURLPatternMeasures = (ArrayList) ht.get("SUMMARY_PATTERN");
            getBackWardCompatibalityResult(summaryOfURLPatternMeasures);

        }
        return ht;
    }

    /**
     * The key is added by the error merge when the error list ends up non-empty and disappears
     * when a snapshot swaps in a new table.
     */
    public boolean isErrorURLExists() {
        boolean hasKey = false;
        if (pMeasureHT != null) {
            hasKey = pMeasureHT.containsKey(ERROR_URL_EXISTS);
        }
        return hasKey;
    }

    /**
     * Folds one batch into this pattern and into the summary. For each index i of pdata.numOf,
     * slots 2i and 2i+1 hold a running count and sum: with numOf[0]=3, sumOf[0]=600 and stored
     * [2.0, 400.0], the new pair is [5.0, 1000.0]. The summary gets the same addition except for
     * indices 5 to 8, whose slots 10 to 17 are written as zero on every call. sumOf must be at
     * least as long as numOf.
     */
    public void update(URLPatternData pdata, URLPatternMeasure summaryMeasure, boolean hasResponse) {
        modified = true;
        // The summary constructor and getSummaryMeasures both put a list under this key, and the
        // reads below index into it.
        ArrayList summaryMeasList = (ArrayList) summaryMeasure.pMeasureHT.get("SUMMARY_PATTERN");
        // Per-pattern tables always carry this key, so the else branch runs for a table lacking
        // it, as a summary-shaped one does.
        if (pMeasureHT.containsKey("patternData")) {
            ArrayList existData = (ArrayList) pMeasureHT.get("patternData");
            // Fresh lists are built and swapped in rather than updating existData, which may be
            // the shared default list.
            ArrayList pMeasureList = new ArrayList();
            ArrayList summaryList = new ArrayList();
            for (int i = 0; i < pdata.numOf.length; i++) {
                double a = (double) pdata.numOf[i];
                double b = (double) pdata.sumOf[i];
                double m_a = 0;
                double m_b = 0;
                try {
                    m_a = (Double) existData.get(i * 2);
                    m_b = (Double) existData.get((i * 2) + 1);
                } catch (IndexOutOfBoundsException ie) {
                    //Missing entries count as zero
                }
                pMeasureList.add(new Double(m_a + a));
                pMeasureList.add(new Double(m_b + b));

                // Summary slots for indices 5 to 8 are reset to zero here rather than accumulated.
                if (i >= 5 && i <= 8) {
                    summaryList.add(defaultMeasure);
                    summaryList.add(defaultMeasure);
                } else {
                    double m_a_s = 0;
                    double m_b_s = 0;

                    try {

                        m_a_s = (Double) summaryMeasList.get(i * 2);
                        m_b_s = (Double) summaryMeasList.get((i * 2) + 1);
                    } catch (IndexOutOfBoundsException e) {
                        //Missing entries count as zero
                    }

                    summaryList.add(new Double(m_a_s + a));
                    summaryList.add(new Double(m_b_s + b));
                }

            }

            pMeasureHT.put("patternData", pMeasureList);
            summaryMeasure.pMeasureHT.put("SUMMARY_PATTERN", summaryList);

            // Only batches flagged as having a response move the average.
            if (hasResponse) {
                calculateAverage(pMeasureList);
            }
        } else {
            //If the data is first time arrived, updated with available data 
            ArrayList pList = new ArrayList();
            ArrayList sList = new ArrayList();
            for (int i = 0; i < pdata.numOf.length; i++) {
                double a = (double) pdata.numOf[i];
                double b = (double) pdata.sumOf[i];
                // With no stored values to add to, the batch values go in directly.
                pList.add(a);
                pList.add(b);

                if (i >= 5 && i <= 8) {
                    sList.add(defaultMeasure);
                    sList.add(defaultMeasure);
                } else {
                    double a_s = 0;
                    double b_s = 0;

                    try {
                        a_s = (Double) summaryMeasList.get(i * 2);
                        b_s = (Double) summaryMeasList.get((i * 2) + 1);
                    } catch (IndexOutOfBoundsException e) {
                        //Missing entries count as zero
                    }

                    sList.add(new Double(a_s + a));
                    sList.add(new Double(b_s + b));
                }
            }

            pMeasureHT.put("patternData", pList);
            summaryMeasure.pMeasureHT.put("SUMMARY_PATTERN", sList);
            if (hasResponse) {
                calculateAverage(pList);
            }
        }
        // List merges run after the counters; each merge empties the matching lists in pdata, and
        // healthy entries are merged only when PropsManager enables tracing of them.
        calculateSlowURLDetails(pdata);
        calculateErrorURLDetails(pdata);
        if (PropsManager.isTraceHealthyURL()) {
            calculateAllURLDetails(pdata);

        }
        calculateStalledURLDetails(pdata);

    }

    /**
     * Reads the first pair as count and sum, so [5.0, 1000.0] gives 200.0; a zero count leaves the
     * previous average in place instead of dividing by zero.
     */
    private void calculateAverage(ArrayList pList) {
        double count = (Double) pList.get(0);
        if (count > 0) {
            averageResponseTime = (Double) pList.get(1) / count;
        }
    }

    /**
     * Merges the batch's stalled URLs and stalled threads into the stored lists, then clears both
     * batch lists. A stored slot is reused only when it already holds an ArrayList; otherwise a
     * new one is made. Sorting slowest first and cutting to PropsManager.getMaxStalledURLs happen
     * only when the stored list held entries before this merge, so a first merge is stored in
     * arrival order and at full length.
     */
    private void calculateStalledURLDetails(URLPatternData pdata) {
        ArrayList stalledURlList = null;
        ArrayList stalledURlThreadList = null;
        boolean isStalledURlList = false;
        boolean isStalledThreadList = false;

        Object temp = pMeasureHT.get(STALLED_URL_LISTS);
        if (temp != null) {
            if (temp instanceof ArrayList) {
                stalledURlList = (ArrayList) temp;
                if (stalledURlList != null && stalledURlList.size() > 0) {
                    isStalledURlList = true;
                }
            }

        }

        temp = null;
        Object tempStalled = pMeasureHT.get(STALLEDURL_THREAD_LISTS);
        if (tempStalled != null) {
            if (tempStalled instanceof ArrayList) {
                stalledURlThreadList = (ArrayList) tempStalled;
                if (stalledURlThreadList != null && stalledURlThreadList.size() > 0) {
                    isStalledThreadList = true;
                }
            }

        }
        tempStalled = null;

        if (pdata.getStalledURLsList() != null) {

            if (stalledURlList == null) {
                stalledURlList = new ArrayList();
            }
            // Iterates a clone, so the count taken below matches the copy being read.
            ArrayList tempList = (ArrayList) pdata.getStalledURLsList().clone();
            int num = tempList.size();
            for (int i = 0; i < num; i++) {
                try {
                    MethodInfo stalledvalue = (MethodInfo) tempList.get(i);
                    stalledURlList.add(stalledvalue);
                } catch (Exception e) {
                    //Stop copying at the first failing entry
                    BTMLog.logger.error("Exception while iterating stalledUrlList {}", e);
                    break;
                }
            }

            tempList = null;
            // With 30 entries and a cap of 25, sorting puts the longest executions first and
            // indices 29 down to 25 are removed, keeping the 25 slowest.
            if (isStalledURlList) {
                Collections.sort(stalledURlList, new BTMUrlComparator());
                num = stalledURlList.size();
                int maxStalledURLs = PropsManager.getMaxStalledURLs();
                if (num > maxStalledURLs) {
                    for (int i = num - 1; i >= maxStalledURLs; i--) {
                        stalledURlList.remove(i);
                    }
                }
            }
            pMeasureHT.put(STALLED_URL_LISTS, stalledURlList);

        }
        stalledURlList = null;
        // Runs whether or not the batch carried stalled URLs.
        pdata.cleanStalledURLsList();
        //Calculate stalled Threads details 
        if (pdata.getStalledTHREADsList() != null) {
            // Thread entries follow the same copy, sort and cap steps as the URL entries above,
            // under the same stalled cap.
            if (stalledURlThreadList == null) {
                stalledURlThreadList = new ArrayList();
            }
            ArrayList tempList = (ArrayList) pdata.getStalledTHREADsList().clone();

            int num = tempList.size();
            for (int i = 0; i < num; i++) {
                try {
                    MethodInfo stalledvalue = (MethodInfo) tempList.get(i);
                    stalledURlThreadList.add(stalledvalue);

                } catch (Exception e) {
                    //Stop copying at the first failing entry
                    BTMLog.logger.error("Exception while iterating stalledThreadList {}", e);
                    break;
                }
            }
            tempList = null;

            if (isStalledThreadList) {
                Collections.sort(stalledURlThreadList, new BTMUrlComparator());
                num = stalledURlThreadList.size();
                int maxStalledURLs = PropsManager.getMaxStalledURLs();
                if (num > maxStalledURLs) {
                    for (int i = num - 1; i >= maxStalledURLs; i--) {
                        stalledURlThreadList.remove(i);
                    }
                }
            }
            pMeasureHT.put(STALLEDURL_THREAD_LISTS, stalledURlThreadList);

        }
        stalledURlThreadList = null;
        pdata.cleanStalledTHREADsList();
    }

    /**
     * Same merge as the stalled one, for slow URLs and slow threads, capped by
     * PropsManager.getMaxSlowURLs; here the batch's slow URL list is cleared inside the branch
     * right after copying, while the thread list is cleared afterwards in every case.
     */
    private void calculateSlowURLDetails(URLPatternData pdata) {
        ArrayList slowURlList = null;
        boolean isSlowURlList = false;
        boolean isSlowThreadList = false;
        ArrayList slowURlThreadList = null;

        Object temp = pMeasureHT.get(SLOW_URL_LISTS);
        if (temp != null) {
            if (temp instanceof ArrayList) {
                slowURlList = (ArrayList) temp;
                if (slowURlList != null && slowURlList.size() > 0) {
                    isSlowURlList = true;
                }
            }

        }

        temp = null;
        Object tempSlowThrdList = pMeasureHT.get(SLOWURL_THREAD_LISTS);
        if (tempSlowThrdList != null) {
            if (tempSlowThrdList instanceof ArrayList) {
                slowURlThreadList = (ArrayList) tempSlowThrdList;
                if (slowURlThreadList != null && slowURlThreadList.size() > 0) {
                    isSlowThreadList = true;
                }
            }

        }
        tempSlowThrdList = null;

        if (pdata.getSlowURLsList() != null) {
            if (slowURlList == null) {
                slowURlList = new ArrayList();
            }
            ArrayList tempList = (ArrayList) pdata.getSlowURLsList().clone();
            int num = tempList.size();

            for (int i = 0; i < num; i++) {
                try {
                    MethodInfo value = (MethodInfo) tempList.get(i);
                    slowURlList.add(value);
                } catch (Exception e) {
                    //Stop copying at the first failing entry
                    BTMLog.logger.error("Exception while iterating slowUrlList {} ", e);
                    break;
                }
            }
            tempList = null;

            pdata.cleanSlowURLsList();
            if (isSlowURlList) {

                Collections.sort(slowURlList, new BTMUrlComparator());
                num = slowURlList.size();
                int maxSlowURLs = PropsManager.getMaxSlowURLs();
                if (num > maxSlowURLs) {
                    for (int i = num - 1; i >= maxSlowURLs; i--) {
                        slowURlList.remove(i);
                    }
                }
            }
            pMeasureHT.put(SLOW_URL_LISTS, slowURlList);

        }
        slowURlList = null;
        if (pdata.getSlowTHREADsList() != null) {
            if (slowURlThreadList == null) {
                slowURlThreadList = new ArrayList();
            }

            ArrayList tempList = (ArrayList) pdata.getSlowTHREADsList().clone();
            int num = tempList.size();

            for (int i = 0; i < num; i++) {
                try {
                    MethodInfo value = (MethodInfo) tempList.get(i);
                    slowURlThreadList.add(value);

                } catch (Exception e) {
                    //Stop copying at the first failing entry
                    BTMLog.logger.error("Exception while iterating slowUrlList {} ", e);
                    break;
                }
            }
            tempList = null;

            // The slow-URL cap also bounds the slow-thread list.
            if (isSlowThreadList) {
                Collections.sort(slowURlThreadList, new BTMUrlComparator());
                num = slowURlThreadList.size();
                int maxSlowURLs = PropsManager.getMaxSlowURLs();
                if (num > maxSlowURLs) {
                    for (int i = num - 1; i >= maxSlowURLs; i--) {
                        slowURlThreadList.remove(i);
                    }
                }
            }
            pMeasureHT.put(SLOWURL_THREAD_LISTS, slowURlThreadList);

        }
        slowURlThreadList = null;
        pdata.cleanSlowTHREADsList();
    }

    /**
     * Same merge for error URLs and error threads, capped by PropsManager.getMaxErrorURLs; an
     * error URL list that is non-empty after the merge also sets the marker key read by
     * isErrorURLExists.
     */
    private void calculateErrorURLDetails(URLPatternData pdata) {
        ArrayList errorURlList = null;
        boolean isErrorURlList = false;
        boolean isErrorThreadList = false;
        ArrayList errorURlThreadList = null;

        Object temp = pMeasureHT.get(ERROR_URL_LISTS);
        if (temp != null) {
            if (temp instanceof ArrayList) {
                errorURlList = (ArrayList) temp;
                if (errorURlList != null && errorURlList.size() > 0) {
                    isErrorURlList = true;
                }
            }

        }

        temp = null;
        Object tempErrThrdList = pMeasureHT.get(ERRORURL_THREAD_LISTS);
        if (tempErrThrdList != null) {
            if (tempErrThrdList instanceof ArrayList) {
                errorURlThreadList = (ArrayList) tempErrThrdList;
                if (errorURlThreadList != null && errorURlThreadList.size() > 0) {
                    isErrorThreadList = true;
                }
            }

        }
        tempErrThrdList = null;

        if (pdata.getErrorURLsList() != null) {

            if (errorURlList == null) {
                errorURlList = new ArrayList();

            }

            ArrayList tempList = (ArrayList) pdata.getErrorURLsList().clone();
            int num = tempList.size();
            for (int i = 0; i < num; i++) {
                try {
                    MethodInfo value = (MethodInfo) tempList.get(i);
                    errorURlList.add(value);

                } catch (Exception e) {
                    //Stop copying at the first failing entry
                    BTMLog.logger.error("Exception while iterating errorUrlList {}", e);
                    break;
                }
            }

            tempList = null;

            if (isErrorURlList) {
                Collections.sort(errorURlList, new BTMUrlComparator());
                num = errorURlList.size();
                int maxErrorURLs = PropsManager.getMaxErrorURLs();
                if (num > maxErrorURLs) {
                    for (int i = num - 1; i >= maxErrorURLs; i--) {
                        errorURlList.remove(i);
                    }
                }
            }
            pMeasureHT.put(ERROR_URL_LISTS, errorURlList);

            // The marker stays in the table until the next snapshot replaces the table, even if
            // later batches bring no errors.
            if (errorURlList.size() > 0) {
                pMeasureHT.put(ERROR_URL_EXISTS, ERROR_URL_EXISTS);
            }

        }
        errorURlList = null;
        pdata.cleanErrorURLsList();

        if (pdata.getErrorTHREADsList() != null) {
            if (errorURlThreadList == null) {
                errorURlThreadList = new ArrayList();
            }

            ArrayList tempList = (ArrayList) pdata.getErrorTHREADsList().clone();
            int num = tempList.size();
            for (int i = 0; i < num; i++) {
                try {

                    MethodInfo value = (MethodInfo) tempList.get(i);
                    errorURlThreadList.add(value);

                } catch (Exception e) {
                    //Stop copying at the first failing entry
                    BTMLog.logger.error("Exception while iterating errorThreadList {} ", e);
                    break;
                }
            }
            tempList = null;
            if (isErrorThreadList) {
                Collections.sort(errorURlThreadList, new BTMUrlComparator());
                num = errorURlThreadList.size();
                int maxErrorURLs = PropsManager.getMaxErrorURLs();
                if (num > maxErrorURLs) {
                    for (int i = num - 1; i >= maxErrorURLs; i--) {
                        errorURlThreadList.remove(i);
                    }
                }
            }
            pMeasureHT.put(ERRORURL_THREAD_LISTS, errorURlThreadList);

        }

        errorURlThreadList = null;
        pdata.cleanErrorTHREADsList();
    }

    /**
     * Same merge for healthy URLs, stored under the all-URL key, and healthy threads, both capped
     * by PropsManager.getHelathyURLs.
     */
    private void calculateAllURLDetails(URLPatternData pdata) {
        ArrayList allURlList = null;
        ArrayList allURlThreadList = null;
        boolean isAllURlList = false;
        boolean isAllThreadList = false;

        Object temp = pMeasureHT.get(ALL_URL_LISTS);
        if (temp != null) {
            if (temp instanceof ArrayList) {
                allURlList = (ArrayList) temp;
                if (allURlList != null && allURlList.size() > 0) {
                    isAllURlList = true;
                }
            }

        }

        temp = null;
        Object tempThreadValues = pMeasureHT.get(HEALTHYURL_THREAD_LISTS);
        if (tempThreadValues != null) {
            if (tempThreadValues instanceof ArrayList) {
                allURlThreadList = (ArrayList) tempThreadValues;
                if (allURlThreadList != null && allURlThreadList.size() > 0) {
                    isAllThreadList = true;
                }
            }

        }
        tempThreadValues = null;

        if (pdata.getAllURLsList() != null) {
            if (allURlList == null) {
                allURlList = new ArrayList();

            }

            ArrayList tempList = (ArrayList) pdata.getAllURLsList().clone();
            int num = tempList.size();
            for (int i = 0; i < num; i++) {
                try {
                    MethodInfo value = (MethodInfo) tempList.get(i);
                    allURlList.add(value);
                } catch (Exception e) {
                    //Stop copying at the first failing entry
                    BTMLog.logger.error("Exception while iterating AllUrlList {}", e);
                    break;
                }
            }

            tempList = null;

            if (isAllURlList) {
                Collections.sort(allURlList, new BTMUrlComparator());
                num = allURlList.size();
                int maxHealthyURLs = PropsManager.getHelathyURLs();
                if (num > maxHealthyURLs) {
                    for (int i = num - 1; i >= maxHealthyURLs; i--) {
                        allURlList.remove(i);
                    }
                }
            }
            pMeasureHT.put(ALL_URL_LISTS, allURlList);

        }

        allURlList = null;
        // Runs whether or not the batch carried healthy URLs.
        pdata.cleanAllURLsList();
        if (pdata.getHealthyThreadList() != null) {
            if (allURlThreadList == null) {
                allURlThreadList = new ArrayList();
            }

            ArrayList tempList = (ArrayList) pdata.getHealthyThreadList().clone();
            int num = tempList.size();
            for (int i = 0; i < num; i++) {
                try {
                    MethodInfo value = (MethodInfo) tempList.get(i);
                    allURlThreadList.add(value);
                } catch (Exception e) {
                    //Stop copying at the first failing entry
                    BTMLog.logger.error("Exception while iterating helathyThreadList {} ", e);
                    break;
                }
            }

            tempList = null;
            if (isAllThreadList) {
                Collections.sort(allURlThreadList, new BTMUrlComparator());
                num = allURlThreadList.size();
                int maxHealthyURLs = PropsManager.getHelathyURLs();
                if (num > maxHealthyURLs) {
                    for (int i = num - 1; i >= maxHealthyURLs; i--) {
                        allURlThreadList.remove(i);
                    }
                }
            }
            pMeasureHT.put(HEALTHYURL_THREAD_LISTS, allURlThreadList);
        }

        allURlThreadList = null;
        pdata.cleanHealthyThreadList();
    }

    @Override
    public String toString() {
        // Builds a multi-line report of the name, the flag, the data list, the size of the all-URL
        // list and each slow and error entry.
        StringBuffer pData = new StringBuffer();
        pData.append("URLPatternMeasure for pattern ").append(pName).append("\n");
        pData.append("\'modified\' flag is  ").append(modified).append("\n");

        ArrayList patternData = (ArrayList) pMeasureHT.get("patternData");
        if (patternData != null) {
            pData.append(patternData.toString()).append("\n");
        } else {
            pData.append("No measures\n");
        }

        //List entries hold "-" until the first update
        Object allURlValue = pMeasureHT.get("AllURLLists");
        // A slot still holding the placeholder counts as no list: the all-URL line then reports
        // none, while the slow and error sections below print nothing.
        ArrayList allURlList = allURlValue instanceof ArrayList ? (ArrayList) allURlValue : null;
        int num = 0;
        if (allURlList != null) {
            num = allURlList.size();
            pData.append("All URL List Size: ").append(num).append(" \n");
        } else {
            pData.append("No All URLs for this pattern.\n");
        }

        Object slowURlValue = pMeasureHT.get("SlowURLLists");
        ArrayList slowURlList = slowURlValue instanceof ArrayList ? (ArrayList) slowURlValue : null;
        if (slowURlList != null) {
            if (slowURlList.size() > 0) {
                pData.append("Slow URL List: \n");
                for (int i = 0; i < slowURlList.size(); i++) {
                    pData.append("Slow URL ").append(i).append(" : ").append(String.valueOf(slowURlList.get(i)));
                }
            } else {
                pData.append("No Slow URLs for this pattern.\n");
            }
        }

        Object errorURlValue = pMeasureHT.get("ErrorURLLists");
        ArrayList errorURlList = errorURlValue instanceof ArrayList ? (ArrayList) errorURlValue : null;
        if (errorURlList != null) {
            if (errorURlList.size() > 0) {
                pData.append("Error URL List: \n");
                for (int i = 0; i < errorURlList.size(); i++) {
                    pData.append("Error URL ").append(i).append(" : ").append(String.valueOf(errorURlList.get(i)));
                }
            } else {
                pData.append("No Error URLs for this pattern.\n");
            }
        }
        pData.append("*******************************************************************************************");

        return pData.toString();
    }

    /**
     * Orders MethodInfo entries by execution time, longest first, with a null entry counted as 0;
     * entries timed 120 and 45 sort as 120, 45, because the second value is compared against the
     * first.
     */
    class BTMUrlComparator implements Comparator<MethodInfo> {

        public int compare(MethodInfo firstObj, MethodInfo secondObj) {
            Long _firstObj = new Long(0);
            if (firstObj != null) {
                _firstObj = firstObj.getExecutionTime();
            }
            Long _secondObj = new Long(0);
            if (secondObj != null) {
                _secondObj = secondObj.getExecutionTime();
            }
            return _secondObj.compareTo(_firstObj);
        }
    }

    /**
     * Returns the average from the latest update with a response and a positive count, or 0.0 if
     * none has happened.
     */
    public double getAverageResponseTime() {
        return averageResponseTime;

    }

    /**
     * Cuts the shared default list to 18 entries in place, which changes the starting data of
     * every table built afterwards.
     */
    static void modifyDefaultPatternData() {
        int size = defaultPatternData.size();
        if (size > old_measure_count) {
            for (int i = size - 1; i >= old_measure_count; i--) {
                defaultPatternData.remove(i);
            }
        }
    }

    /**
     * Pads the shared default list with zeros up to two entries per sub-component name and never
     * shrinks it: 18 entries and a length of 12 gain 6 zeros.
     */
    static void updateDefaultPatternData() {
        int size = defaultPatternData.size();
        int diff = ((PropsManager.getSubCompNameLength() * 2) - size);
        if (diff > 0) {
            for (int i = 0; i < diff; i++) {
                defaultPatternData.add(defaultMeasure);
            }
        }
    }
}
