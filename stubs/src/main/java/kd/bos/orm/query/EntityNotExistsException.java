// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.orm.query;

public class EntityNotExistsException extends RuntimeException {
    public EntityNotExistsException(String entity) {
        super("entity not exists: " + entity);
    }
}
