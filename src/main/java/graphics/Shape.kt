package graphics

// The figure a subclass of SdkHelpers moves in update(); the files need only the type.
interface Shape
