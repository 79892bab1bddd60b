// Stand-in for the service interface of Talend-generated jobs; it lives inside the job bundle only.
package routines.system.api;

public interface TalendJob {
    int runJobInTOS(String[] args);
}
