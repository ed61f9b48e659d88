package app.solver;

/**
 * The solver's table of variables, indexed by their id (i_2.c).
 */
public class c_2 {
    i_2[] d = new i_2[32];
}
