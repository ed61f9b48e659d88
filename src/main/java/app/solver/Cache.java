package app.solver;

/**
 * The solver's table of variables, indexed by their id (SolverVariable.id).
 */
public class Cache {
    SolverVariable[] mIndexedVariables = new SolverVariable[32];
}
