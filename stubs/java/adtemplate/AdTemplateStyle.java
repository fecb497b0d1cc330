// Stand-in for the native ad template's style.
package adtemplate;

public class AdTemplateStyle {
    private AdTemplateStyle() {
    }

    public static class Builder {
        public AdTemplateStyle build() {
            return new AdTemplateStyle();
        }
    }
}
