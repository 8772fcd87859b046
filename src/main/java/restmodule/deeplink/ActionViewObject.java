/*
 * Inherits all fields and helpers of AssignmentAcceptObject and adds nothing.
 */
package restmodule.deeplink;

public class ActionViewObject extends AssignmentAcceptObject {
}
