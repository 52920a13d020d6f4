package lv.tele2.manazz.util;

/**
 * Helpful methods for working with enumerations
 */
public class EnumHelper
{

    /**
     * Returns description string for all values of enum specified in {@param enumClass}
     *
     * @param enumClass enum class type
     * @param <T>       enum type
     * @return all values description string
     */
    public static <T extends Enum<?>> String toString(Class<T> enumClass)
    {
        // Enum constants appear in declaration order, separated by single spaces.
        return EnumHelper.toString(enumClass.getEnumConstants());
    }

    public static <T extends Enum<?>> String toString(T... enumValues)
    {
        String description = "";
        for (T value : enumValues) {
            // A separator is added only before non-first items; if a constant's toString is empty,
            // the next item gets no leading space.
            if (!description.isEmpty()) {
                description += " ";
            }

            description += value.toString();
        }

        return description;
    }

    /**
     * Returns enum value from it's description string
     *
     * @param enumClass      expected enum class
     * @param valueToConvert enum value string representation
     * @return corresponding enum value or null if nothing is found
     */
    public static <T extends Enum<?>> T fromEnumString(Class<T> enumClass, String valueToConvert)
    {
        T resultValue = null;
        T[] allConstants = enumClass.getEnumConstants();
        for (T constant : allConstants) {
            // The match is exact and case-sensitive on toString(); a null valueToConvert never
            // matches, so the method returns null.
            if (constant.toString().equals(valueToConvert)) {
                resultValue = constant;
                break;
            }
        }

        return resultValue;
    }

}
