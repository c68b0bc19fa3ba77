/*
 * Declares an empty class with no fields or methods.
 */
package Analysis_.HTS_.Remeasure_;

public class MA_Color_Map {

}
