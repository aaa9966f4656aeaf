/*
 * Gives a prompt list its prompts by index, from 0 to getSize minus 1.
 */
package elements;

/**
 * The prompts of a prompt list, by position.
 */
public interface DataSource {

    int getSize();

    DataElement getItem(int index);
}
