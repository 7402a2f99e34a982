package Quavora.NCache.Caching.AutoExpiration;

/**
 * Carries a dependency of the user's own; the item expires when it reports a change.
 */
public class ExtensibleDependency extends DependencyHint {

    private com.quavora.jvcache.runtime.dependencies.ExtensibleDependency _extensibleDependency;

    public ExtensibleDependency(com.quavora.jvcache.runtime.dependencies.ExtensibleDependency extensibleDependency) {
        _hintType = ExpirationHintType.ExtensibleDependency;
        _extensibleDependency = extensibleDependency;
    }

    @Override
    public boolean getHasChanged() {
        return _extensibleDependency.hasChanged();
    }
}
