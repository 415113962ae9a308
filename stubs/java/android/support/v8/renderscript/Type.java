// Stand-in for the support RenderScript (android.support.v8.renderscript): hands on to the platform's
// android.renderscript.
package android.support.v8.renderscript;

public class Type {
    final android.renderscript.Type type;

    Type(android.renderscript.Type type) {
        this.type = type;
    }
}
