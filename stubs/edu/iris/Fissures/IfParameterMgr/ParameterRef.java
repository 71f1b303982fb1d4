// Stand-in for the Fissures IDL struct ParameterRef: only the creator field, the URL that
// the image viewer reads.
package edu.iris.Fissures.IfParameterMgr;

public final class ParameterRef {

    public ParameterRef(String creator) {
        this.creator = creator;
    }

    public String creator;
}
