/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central). No office suite is bundled or driven: the application cannot be activated, so the OpenOffice activity fails with its own error. */
package ag.ion.bion.officelayer.desktop;

public interface IFrame {

    void disableDispatch(String command);

    void updateDispatches();

    void close();
}
