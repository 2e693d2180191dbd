// Stand-in for the outside base type that app.core.CoreContract extends; nothing calls it, so it declares nothing.
package base;

public interface Citizen {}
