/*
 * These JUnit tests run the validation service over RMI and check the results callers see. One
 * status call is tested, plus saved-report checks that flag saved sets differing from the current
 * ids by one or two, plus the combination search and its size cap. The static server process and
 * stub are shared by every test: they are made once before the first test and stopped after the
 * last.
 */
package com.garritec.insight.doj.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garritec.insight.doj.DOJProperty;

import java.io.File;
import java.nio.file.Paths;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server from DOJValidationServiceImpl.main in its own JVM with the policy, as the README does,
 * and calls every job through the stub that the registry hands out.
 */
public class DOJValidationServiceTest {

    private static Process server;
    private static DOJValidationService service;

    @BeforeClass
    public static void startServer() throws Exception {
        // The child JVM uses the same runtime as the test run.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Passing the test's own classpath lets the child load the server class. The log goes to
        // target, which must already exist under the working directory.
        server = new ProcessBuilder(java, "-Djava.security.policy=doj.policy", "-Djava.rmi.server.hostname=localhost",
                "-cp", System.getProperty("java.class.path"), DOJValidationServiceImpl.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        String url = "rmi://localhost:" + DOJProperty.RMI_LISTEN_PORT.getValue() + "/" + DOJProperty.DOJ_SERVICE.getValue();
        // The lookup fails until the child's registry is bound. It makes at most 101 attempts with
        // 200 ms pauses, about 20 s in all, or stops sooner if the child has died, and then
        // rethrows the last failure.
        for(int tries = 0; service == null; tries++){
            try {
                service = (DOJValidationService) Naming.lookup(url);
            } catch (NotBoundException | RemoteException e) {
                if(tries == 100 || !server.isAlive()){
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Waiting after destroy makes sure the child is gone before the test JVM ends.
        server.destroy();
        server.waitFor();
    }

    /**
     * Boxes each long into a Long so the sets fit the Set<Long> the service takes; repeated ids
     * collapse into one.
     */
    private static Set<Long> set(long... ids){
        Set<Long> set = new HashSet<Long>();
        for(long id : ids){
            set.add(id);
        }
        return set;
    }

    @Test
    public void getStatusAnswersAlive() throws Exception {
        assertEquals("Alive", service.getStatus());
    }

    @Test
    public void validateAgainstSavedReportsReturnsTheFailingReportIds() throws Exception {
        Map<Long, Set<Long>> saved = new HashMap<Long, Set<Long>>();
        // Against current 1..5, report 10 is one id off and fails, while report 20 is four ids off
        // and passes.
        saved.put(10L, set(1, 2, 3, 4));
        saved.put(20L, set(1, 2, 3, 4, 5, 6, 7, 8, 9));
        assertEquals(Collections.singleton(10L), service.validateAgainstSavedReports(saved, set(1, 2, 3, 4, 5)));
    }

    @Test
    public void validateAgainstSavedReportsAndSearchesReturnsTheKeysOfAFailingCombination() throws Exception {
        // each alone leaves 3 or more ids off, and so does R10 with either; R20 and P7 together leave only id 6
        Map<String, Set<Long>> saved = new HashMap<String, Set<Long>>();
        saved.put("R10", set(1, 2, 3, 4, 5, 6, 7, 8, 9));
        saved.put("R20", set(1, 2));
        saved.put("P7", set(3, 4, 5));
        assertEquals(new HashSet<String>(Arrays.asList("R20", "P7")),
                service.validateAgainstSavedReportsAndSearches(saved, set(1, 2, 3, 4, 5, 6)));
    }

    @Test
    public void oneOrTwoIdsOffFailsWhereNoneOrThreeOffDoesNot() throws Exception {
        Map<Long, Set<Long>> saved = Collections.singletonMap(10L, set(1, 2, 3, 4));
        assertNull(service.validateAgainstSavedReports(saved, set(1, 2, 3, 4)));
        assertEquals(Collections.singleton(10L), service.validateAgainstSavedReports(saved, set(1, 2, 3)));
        assertEquals(Collections.singleton(10L), service.validateAgainstSavedReports(saved, set(1, 2, 3, 4, 5, 6)));
        assertNull(service.validateAgainstSavedReports(saved, set(1, 2, 3, 4, 5, 6, 7)));
    }

    @Test
    public void noSavedReportsGivesNull() throws Exception {
        // An empty map gives null, not an empty set.
        assertNull(service.validateAgainstSavedReportsAndSearches(new HashMap<String, Set<Long>>(), set(1, 2)));
    }

    @Test
    public void combinationsBeyondMaxCombinationTotalAreNotTried() throws Exception {
        Map<String, Set<Long>> saved = new HashMap<String, Set<Long>>();
        // Any pair unions to four of the seven current ids, three off. Only all three together
        // reach 1..6, one off, so all three keys are expected.
        saved.put("R1", set(1, 2));
        saved.put("R2", set(3, 4));
        saved.put("R3", set(5, 6));
        Set<Long> current = set(1, 2, 3, 4, 5, 6, 7);
        assertEquals(saved.keySet(), service.validateAgainstSavedReportsAndSearches(saved, current));
        // 86 saved sets make 102,340 triples, more than MAX_COMBINATION_TOTAL: the failing triple is no longer tried
        for(long i = 4; i <= 86; i++){
            // Starting at 4 keeps R1 to R3 and brings the count to 86. Each filler id is 4000 or
            // more, outside current and the other sets, so only the number of triples changes.
            saved.put("R" + i, set(1000 * i, 1000 * i + 1, 1000 * i + 2));
        }
        assertNull(service.validateAgainstSavedReportsAndSearches(saved, current));
    }
}
