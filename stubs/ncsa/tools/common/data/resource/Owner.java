/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.data.resource;

/**
 * The user and group owning a resource.
 */
public class Owner {

    private String user;
    private String group;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * The summed byte lengths of user and group, null counting as 0.
     */
    public int length() {
        return (user == null ? 0 : user.getBytes().length) + (group == null ? 0 : group.getBytes().length);
    }

    public String toString() {
        return "(user, " + user + ")(group, " + group + ")";
    }
}
