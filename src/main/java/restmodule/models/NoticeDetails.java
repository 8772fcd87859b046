package restmodule.models;

/**
 * Details of the notice in a password reset reply. Nothing reads them, so none of their JSON
 * fields is kept.
 */
public class NoticeDetails {
}
