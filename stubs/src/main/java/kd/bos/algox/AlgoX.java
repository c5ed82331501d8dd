// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.algox;

public class AlgoX {
    public static JobSession createSession(String algoKey, String desc) {
        return new JobSession();
    }
}
