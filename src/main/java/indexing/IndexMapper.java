package indexing;

public abstract class IndexMapper {
    // Maps 1, 2 and 3 to themselves and every other value to 0.
    public static int normalize(int i) {
        switch (i){
            case 1:return 1;
            case 2:return 2;
            case 3:return 3;

        }
        // Every value outside 1 to 3, negatives included, ends up here.
        return 0;
    }
}
