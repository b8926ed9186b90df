package unnamed;

/**
 * Implemented by drawing surfaces that receive the game controller.
 */
public interface ControllerAware
{
    /** Assigns the controller that owns the surface. */
    void setController(StrategyGame controller);
}
