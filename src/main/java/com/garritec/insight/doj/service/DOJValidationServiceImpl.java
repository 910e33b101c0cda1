/*
 * Runs an RMI service that finds whether some combination of saved SMY sets matches the current
 * ids to within one or two. The report-only entry point prefixes keys with "R" and delegates to
 * the general check. That check walks combinations of growing size, folding each chosen set into a
 * running symmetric difference. It returns the keys of the first combination left one or two off,
 * or null. main exports the service and binds it in a registry it starts.
 */
package com.garritec.insight.doj.service;

import com.garritec.insight.doj.CombinationGenerator;
import com.garritec.insight.doj.DOJProperty;

import java.math.BigInteger;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DOJValidationServiceImpl extends UnicastRemoteObject implements DOJValidationService{

    private static final long serialVersionUID = -3383592704588245885L;
    private static Logger logger = Logger.getLogger(DOJValidationServiceImpl.class);
    private static final String DOJ_FAILED = "DOJ Failed: ";

    /**
     * Exports this object on RMI_BIND_PORT; a non-numeric value throws NumberFormatException.
     */
    public DOJValidationServiceImpl() throws RemoteException{
        super(Integer.parseInt(DOJProperty.RMI_BIND_PORT.getValue()));
    }

    @Override
    public String getStatus() throws RemoteException {
        logger.info("Checking if alive");

        return "Alive";
    }

    public Set<Long> validateAgainstSavedReports(Map<Long, Set<Long>> savedSMYs, Set<Long> currentSMYs) throws RemoteException{

        // The "R" prefix tags each key as a saved report for the failure log and is stripped again
        // below.
        Map<String, Set<Long>> savedStringSMYs = new HashMap<String, Set<Long>>();
        for(Long reportId : savedSMYs.keySet()){
            savedStringSMYs.put("R"+reportId,savedSMYs.get(reportId));
        }
        Set<String> reportIds = validateAgainstSavedReportsAndSearches(savedStringSMYs,currentSMYs);
        // Null means no combination came within one or two ids and is passed through unchanged.
        if(reportIds == null){
            return null;
        }
        Set<Long> output = new HashSet<Long>();
        for(String reportId : reportIds){
            output.add(Long.valueOf(reportId.substring(1)));
        }
        return output;
    }

    public Set<String> validateAgainstSavedReportsAndSearches(Map<String, Set<Long>> savedSMYs, Set<Long> currentSMYs) throws RemoteException{
        long start = System.currentTimeMillis();
        Set<String> errorSavedReports = new HashSet<String>();
        int maxSavedReports = Integer.parseInt(DOJProperty.MAX_SAVED_REPORTS.getValue());
        // Subset sizes run from 1 up to the smaller of the map size and MAX_SAVED_REPORTS + 1; an
        // empty map skips the loop and yields null.
        for(int count = 0; count < savedSMYs.size() && count <= maxSavedReports; count++){

            CombinationGenerator generator = new CombinationGenerator(savedSMYs.size(),count+1);

            // Combinations are tried while the total stays below MAX_COMBINATION_TOTAL, but subset
            // sizes up to MIN_SELECTION are walked regardless of the total.
            while(generator.hasMore() &&
                    (generator.getTotal().compareTo(new BigInteger(DOJProperty.MAX_COMBINATION_TOTAL.getValue())) == -1
                    || count+1 <= Integer.parseInt(DOJProperty.MIN_SELECTION.getValue()))){

                StringBuilder combination = new StringBuilder("(");
                Set<Long> compareSet = new HashSet<Long>();
                // Each combination starts from a fresh copy of the current ids.
                compareSet.addAll(currentSMYs);

                int[] indices = generator.getNext();
                for(int i=0; i < indices.length; i++){
                    combination.append(indices[i]).append(", ");
                    // Indices are positions in the map's key iteration order, which both index
                    // helpers walk the same way.
                    compareSet = getNonCommon(compareSet,getValueOfIndex(savedSMYs,indices[i]));
                    // Example: current {1, 2, 3} against a saved {1, 2} leaves {3}, one off, so
                    // the check fails; an exact match leaves an empty set and passes.
                    if(compareSet.size() == 1 || compareSet.size() == 2 ){
                        logger.warn(DOJ_FAILED + "for combination " + combination.append(")") + ". It was " + compareSet.size() + " off.");
                        logger.warn(DOJ_FAILED + "Set of searched SMY ids: " + currentSMYs.toString());
                        logger.warn(DOJ_FAILED + "Set of non-common SMY ids: " + compareSet.toString());
                        // Every key in the combination is reported, including ones not yet folded
                        // in when the check tripped.
                        for(int index=0; index < indices.length; index++){
                            String savedReportOrSearchId = getKeyOfIndex(savedSMYs, indices[index]);
                            logger.warn(DOJ_FAILED + "for " + (savedReportOrSearchId.startsWith("R")? "saved report" : "parallel search") + " id: No." + index + " - " + savedReportOrSearchId);
                            logger.warn(DOJ_FAILED + "for Set of SMY ids: No. " + index + " - " + getValueOfIndex(savedSMYs, indices[index]).toString());
                            errorSavedReports.add(savedReportOrSearchId);
                        }
                        long end = System.currentTimeMillis();
                        logger.info("Time to validateAgainstSavedReports: " + (end-start) + " ms.");
                        return errorSavedReports;
                    }
                }
            }
        }
        long end = System.currentTimeMillis();
        logger.info("Time to validateAgainstSavedReports: " + (end-start) + " ms.");
        return null;
    }

    /**
     * Scans the key order linearly and returns the value at that position, or an empty set when
     * the index is past the end.
     */
    private Set<Long> getValueOfIndex(Map<String, Set<Long>> map, int index){
        int count = 0;
        for(String key : map.keySet()){
            if(count==index){
                return map.get(key);
            }
            count++;
        }
        return new HashSet<Long>();
    }

    /**
     * Same walk as getValueOfIndex, returning the key, or "NA" past the end.
     */
    private String getKeyOfIndex(Map<String, Set<Long>> map, int index){
        int count = 0;
        for(String key : map.keySet()){
            if(count==index){
                return key;
            }
            count++;
        }
        return "NA";
    }

    /**
     * Returns the symmetric difference of the two sets without changing either input.
     */
    private Set<Long> getNonCommon(Set<Long> set1, Set<Long> set2){
        // Let set1 = { 1, 2, 3 }
        // Let set 2 = { 2, 4 }
        Set<Long> union = new HashSet<Long>(set1); // union = { 1, 2, 3 }
        union.addAll(set2);  // union = { 1, 2, 3, 4 }

        Set<Long> intersection = new HashSet<Long>(set1); // intersection = { 1, 2, 3 }
        intersection.retainAll(set2); // intersection = { 2 }

        // union = { 1, 3, 4 }
        union.removeAll(intersection);

        return union;
    }

    public static void main(String args[]) {
        try {
            if (System.getSecurityManager() == null) {
                System.setSecurityManager (new SecurityManager());
            }
            DOJValidationServiceImpl serviceImpl = new DOJValidationServiceImpl();
            String RMI_URL = "rmi://" + DOJProperty.RMI_BIND_ADDRESS.getValue() + ":" + DOJProperty.RMI_LISTEN_PORT.getValue() + "/" + DOJProperty.DOJ_SERVICE.getValue();

            try {
                // Starts a registry in this process on RMI_LISTEN_PORT, the port the URL names.
                LocateRegistry.createRegistry(Integer.parseInt(DOJProperty.RMI_LISTEN_PORT.getValue()));
                logger.info("Registry started successfully on " + DOJProperty.RMI_LISTEN_PORT.getValue());
                Naming.bind(RMI_URL,serviceImpl); // Bind the remote object's stub in the registry

            } catch (AlreadyBoundException e) {
                // An existing binding under the same name is replaced with this object.
                logger.info(e + " " + DOJProperty.RMI_LISTEN_PORT.getValue() + " already bound.  Rebinding...");
                Naming.rebind(RMI_URL,serviceImpl); // Bind the remote object's stub in the registry
            }

            logger.info("Server started");
        } catch (Exception e) {
            // Any other startup failure is only logged; main returns without rethrowing.
            logger.error("DOJValidationServiceImpl exception:",e);
        }
    }
}
