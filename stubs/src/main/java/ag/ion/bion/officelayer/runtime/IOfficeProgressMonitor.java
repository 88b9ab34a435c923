/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central). No office suite is bundled or driven: the application cannot be activated, so the OpenOffice activity fails with its own error. */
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
