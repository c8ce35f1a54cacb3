/*
 * Inflates every XML layout under src/main/res/layout in a fresh Host activity themed with
 * Theme_Blue, then scans the app's Java sources with regular expressions for findViewById lookups
 * whose view type is given by a cast, a type argument or a declaration. For each such lookup,
 * every layout the same source file names through R.layout must, where it holds that id, hold a
 * view of that type. Every id looked up anywhere must also appear in at least one inflated layout,
 * unless it is listed in OPTIONAL. All failures are gathered into one list, so a single run
 * reports every mismatch at once.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.calrazo.homedj.interfaces.IListActivity;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every layout in src/main/res/layout inflates under the app's theme, and where the code looks a view up by
 * id and casts it ((T) x.findViewById(R.id.a), x.&lt;T&gt;findViewById(R.id.a), T v = x.findViewById(R.id.a)),
 * the layouts its class inflates hold a view of that id that is a T.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** A screen as the list rows and the wall's fragments need it: a fragment host that lists things. */
    public static class Host extends FragmentActivity implements IListActivity {
        /**
         * Each method answers with a constant or does nothing, so views that call back into the
         * host see one column, no list view and no blocking of artwork refreshes.
         */
        @Override public int getListItemResourceId() { return R.layout.list_item_4_lines; }
        @Override public void updateBackground(int count) { }
        @Override public int getNumColumns() { return 1; }
        @Override public void refreshVisibleArtworks(AbsListView view, boolean scrollingFast) { }
        @Override public boolean BlockRefreshAllArtwork() { return false; }
        @Override public void BlockRefreshAllArtwork(boolean val) { }
        @Override public AbsListView GetListView() { return null; }
    }

    /** Classes nothing in the app uses; their lookups are not the layouts' business. */
    static final Set<String> UNUSED = new HashSet<>(Arrays.asList("TheWallFragment.java", "WallMainFragment.java", "TheWallView.java",
            "EntityListFragmentBase.java", "ListViewBase.java", "HelpDialog.java", "MenuView.java", "GridDrillDownHeader.java"));

    /** Looked up only where the code checks for null: no layout needs to hold them. */
    static final Set<String> OPTIONAL = new HashSet<>(Arrays.asList("_header_total_items", "_line_item_image_blured"));

    /**
     * An optional chain of receivers before findViewById, each a word with or without empty
     * parentheses followed by a dot, such as "getView()." or "holder.root.".
     */
    static final String RECEIVER = "(?:\\w+(?:\\(\\))?\\.)*";
    /**
     * Group 1 is the cast's type, starting with a capital and possibly dotted, and group 2 is the
     * id name: "(TextView) v.findViewById(R.id.title)" gives TextView and title.
     */
    static final Pattern CAST = Pattern.compile("\\(\\s*([A-Z][\\w.]*)\\s*\\)\\s*" + RECEIVER + "findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)");
    /**
     * Matches the type-argument form, for example "view.<ImageView>findViewById(R.id.art)".
     */
    static final Pattern TYPED = Pattern.compile(RECEIVER + "<\\s*([A-Z][\\w.]*)\\s*>\\s*findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)");
    /**
     * A declaration whose initializer is only the lookup; the statement must end right after the
     * call, so a lookup followed by a chained call is not taken.
     */
    static final Pattern ASSIGNED = Pattern.compile("\\b([A-Z][\\w.]*)\\s+\\w+\\s*=\\s*" + RECEIVER + "findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)\\s*;");
    static final Pattern LAYOUT = Pattern.compile("R\\.layout\\.(\\w+)");
    /**
     * Splits an import into its package and simple name; static and wildcard imports do not match.
     */
    static final Pattern IMPORT = Pattern.compile("^import\\s+([\\w.]+)\\.(\\w+)\\s*;", Pattern.MULTILINE);
    static final Pattern PACKAGE = Pattern.compile("^package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    /**
     * Walks the tree depth first, adding each .java file to out and returning that same list; a
     * directory whose listing is null is skipped.
     */
    static List<File> javaFiles(File dir, List<File> out) {
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) {
            if (f.isDirectory()) javaFiles(f, out);
            else if (f.getName().endsWith(".java")) out.add(f);
        }
        return out;
    }

    /** The view class a type name in the file stands for, or null when it names no view. */
    static Class<?> viewClass(String name, Map<String, String> imports, String pkg) {
        // "Outer.Inner" becomes the simple name "Outer" plus the suffix "$Inner", the binary form
        // Class.forName needs for a nested class.
        String simple = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        String rest = name.contains(".") ? name.substring(name.indexOf('.')).replace('.', '$') : "";
        List<String> candidates = new ArrayList<>();
        if (imports.containsKey(simple)) candidates.add(imports.get(simple) + rest);
        // Candidates are tried in order: the file's import, then its own package, then
        // android.widget, android.view and android.webkit.
        for (String p : new String[]{pkg, "android.widget", "android.view", "android.webkit"}) candidates.add(p + "." + simple + rest);
        for (String c : candidates) {
            try {
                // initialize is false, so no static initializer runs; the first class that loads
                // decides, and if it is not a View the result is null without trying later
                // candidates.
                Class<?> cls = Class.forName(c, false, LayoutsTest.class.getClassLoader());
                return View.class.isAssignableFrom(cls) ? cls : null;
            } catch (ClassNotFoundException e) {
                // not this one
            }
        }
        return null;
    }

    /**
     * Reads a static int constant of a generated R class by reflection; an unknown name throws
     * NoSuchFieldException, which fails the whole test outside the inflation loop.
     */
    static int id(Class<?> rClass, String name) throws Exception {
        return rClass.getField(name).getInt(null);
    }

    @Test
    public void everyLayoutInflatesAndHoldsTheViewsTheCodeCasts() throws Exception {
        // inflate each layout in a screen of its own (a fragment id is unique per screen); a <merge> layout inflates into its parent
        Map<String, View> inflated = new TreeMap<>();
        List<String> problems = new ArrayList<>();
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        File[] layouts = new File("src/main/res/layout").listFiles((dir, n) -> n.endsWith(".xml"));
        for (File f : layouts) {
            String name = f.getName().replace(".xml", "");
            // A layout containing "<merge" is inflated with attachToRoot true, because a merge
            // root has to be attached; inflate then returns the FrameLayout parent, which
            // findViewById searches just the same.
            boolean merge = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("<merge");
            try {
                // A new activity for each layout keeps fragment ids from clashing; the theme is
                // set before create so that the layout's theme attributes resolve.
                ActivityController<Host> c = Robolectric.buildActivity(Host.class);
                c.get().setTheme(R.style.Theme_Blue);
                Host host = c.create().get();
                FrameLayout parent = new FrameLayout(host);
                View v = LayoutInflater.from(host).inflate(id(R.layout.class, name), parent, merge);
                inflated.put(name, v);
            } catch (Throwable t) {
                problems.add(name + " does not inflate: " + t);
            }
        }

        Set<String> anywhere = new HashSet<>();
        for (File java : javaFiles(new File("src/main/java"), new ArrayList<>())) {
            if (UNUSED.contains(java.getName())) continue;
            String src = new String(Files.readAllBytes(java.toPath()), StandardCharsets.UTF_8);
            Matcher pm = PACKAGE.matcher(src);
            // A file without a package line uses "", so its same-package candidate is "." plus the
            // name, which does not load.
            String pkg = pm.find() ? pm.group(1) : "";
            Map<String, String> imports = new HashMap<>();
            // Keyed by simple name; a later import of the same simple name replaces an earlier
            // one.
            for (Matcher m = IMPORT.matcher(src); m.find(); ) imports.put(m.group(2), m.group(1) + "." + m.group(2));
            Set<String> own = new HashSet<>();
            // Only layouts that inflated count; a file that names no layout checks its types
            // against none, but its ids still go into anywhere.
            for (Matcher m = LAYOUT.matcher(src); m.find(); ) if (inflated.containsKey(m.group(1))) own.add(m.group(1));

            for (Pattern p : new Pattern[]{CAST, TYPED, ASSIGNED}) {
                for (Matcher m = p.matcher(src); m.find(); ) {
                    Class<?> type = viewClass(m.group(1), imports, pkg);
                    String idName = m.group(2);
                    // A type that does not resolve to a View skips the lookup entirely, so its id
                    // is not added to anywhere either.
                    if (type == null) continue;
                    anywhere.add(idName);
                    // An id name missing from R.id throws here and ends the test.
                    int viewId = id(R.id.class, idName);
                    for (String layout : own) {
                        View v = inflated.get(layout).findViewById(viewId);
                        // A layout without the id passes this check; only a view that is present
                        // but not an instance of the type (subclasses allowed) counts as a
                        // problem.
                        if (v != null && !type.isInstance(v))
                            problems.add(java.getName() + " takes " + idName + " in " + layout + " as " + type.getSimpleName() + ", it is a " + v.getClass().getSimpleName());
                    }
                }
            }
        }
        // Second pass: a looked-up id must exist in some layout, and any inflated layout counts,
        // not only the file's own.
        for (String idName : anywhere) {
            if (OPTIONAL.contains(idName)) continue;
            int viewId = id(R.id.class, idName);
            boolean found = false;
            for (View v : inflated.values()) found |= v.findViewById(viewId) != null;
            if (!found) problems.add("no layout holds " + idName);
        }
        // Comparing with an empty list puts every collected problem into the failure message.
        assertEquals(new ArrayList<String>(), problems);
    }
}
