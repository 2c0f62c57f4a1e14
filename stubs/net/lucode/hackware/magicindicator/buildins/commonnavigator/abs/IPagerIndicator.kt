// Stand-in for MagicIndicator's IPagerIndicator, the line drawn under the titles (none is used here).
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs

interface IPagerIndicator
