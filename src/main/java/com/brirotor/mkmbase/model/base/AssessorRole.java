package com.brirotor.mkmbase.model.base;

/**
 * A child role of an assessor posting in an item summary's assessorRoles JSON: its id and name.
 * Spinners show toString(); ArrayAdapter.indexOf finds an entry through equals().
 */
public class AssessorRole {

    private final String id;
    private final String name;

    public AssessorRole(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AssessorRole)) return false;
        AssessorRole other = (AssessorRole) o;
        return java.util.Objects.equals(id, other.id) && java.util.Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
