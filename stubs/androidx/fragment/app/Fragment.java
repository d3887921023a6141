/*
 * Stand-in for the androidx Fragment type, at compile time only. PermissionsDispatcher 4.9.2 (the
 * served version) has overloads that take an androidx Fragment beside those that take an Activity;
 * javac needs the type to choose between them. The app itself uses the support-library Fragment and
 * never passes one of these.
 */
package androidx.fragment.app;

public class Fragment {
}
