// Stand-in for mediarouter-v7's MediaRouteSelector (mediarouter-v7 is not served): the control
// categories a route must offer.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {

    private final List<String> _controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        _controlCategories = controlCategories;
    }

    public List<String> getControlCategories() {
        return _controlCategories;
    }

    public static final class Builder {

        private final List<String> _controlCategories = new ArrayList<>();

        /**
         * Accepts a null category, unlike the support library's builder, which throws
         * IllegalArgumentException for it.
         */
        public Builder addControlCategory(String category) {
            if (!_controlCategories.contains(category))
                _controlCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(_controlCategories));
        }
    }
}
