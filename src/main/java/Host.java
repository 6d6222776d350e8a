/**
 * Host of a TabItem. The start page's go button has none.
 */
final class Host {
}
