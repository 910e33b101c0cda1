/*
 * Remote contract for a liveness check and two checks that compare current SMY ids against saved
 * sets, keyed by numeric report id or by string id.
 */
package com.garritec.insight.doj.service;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

public interface DOJValidationService extends Remote {
    public String getStatus() throws RemoteException;
    public Set<Long> validateAgainstSavedReports(Map<Long, Set<Long>> savedSMYs, Set<Long> currentSMYs) throws RemoteException;
    public Set<String> validateAgainstSavedReportsAndSearches(Map<String, Set<Long>> savedSMYs, Set<Long> currentSMYs) throws RemoteException;
}
