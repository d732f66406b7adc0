package com.brirotor.mkmbase.model.base;

/**
 * An assessor posting of an item summary's assessorRoles JSON: its id and its assessorRole name.
 * Spinners show toString(); ArrayAdapter.indexOf finds an entry through equals().
 */
public class AssessorPosting {

    private final String id;
    private final String name;

    public AssessorPosting(String id, String name) {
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
        if (!(o instanceof AssessorPosting)) return false;
        AssessorPosting other = (AssessorPosting) o;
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
