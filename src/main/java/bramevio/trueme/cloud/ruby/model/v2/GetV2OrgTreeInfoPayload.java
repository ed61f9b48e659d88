package bramevio.trueme.cloud.ruby.model.v2;

/**
 * GetV2OrgTreeInfoPayload without any params;
 */
public class GetV2OrgTreeInfoPayload {
}
