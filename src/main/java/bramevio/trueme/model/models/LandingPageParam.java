package bramevio.trueme.model.models;

/**
 * Landing page parameters; the type tells LandingPageManager which kind of page they belong to.
 */
public class LandingPageParam {
    private int landingPageType;

    public LandingPageParam(int landingPageType) {
        this.landingPageType = landingPageType;
    }

    public int getType() {return landingPageType;}
}
