/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central): own code with the members the OpenOffice extension (052) calls, which drives a LibreOffice installation through UNO (LocalOfficeApplication). */
package ag.ion.bion.officelayer.runtime;

public interface IOfficeProgressMonitor {

    void beginSubTask(String subTask);

    void beginTask(String name, int totalWork);

    void done();

    boolean isCanceled();

    boolean needsDone();

    void setCanceled(boolean canceled);

    void worked(int work);
}
